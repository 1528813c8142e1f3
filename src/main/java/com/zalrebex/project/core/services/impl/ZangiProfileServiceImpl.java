package com.zalrebex.project.core.services.impl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.google.gson.Gson;
import com.zalrebex.project.MainApplication;
import com.zalrebex.project.core.model.contact.Profile;
import com.zalrebex.project.core.model.http.ServiceResult;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.NotificationCenter;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.core.utils.ZangiFileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The users' profiles: the signed-in user's own one (kept in the settings and saved to the app server) and the
 * profiles of others (cached in the settings), with their pictures, a small "avatar" and a full-size "image", kept in
 * the app folder and on the server. The server work runs in order on one background thread; its results are posted as
 * PROFILE_PICTURE_INTENT notifications (an Intent with the user's number, and for server results the picture type).
 */
public class ZangiProfileServiceImpl {
    private static final String TAG = ZangiProfileServiceImpl.class.getCanonicalName();
    private static final String MY_PROFILE = "MY_PROFILE";
    private static final String USER_PROFILE = "USER_PROFILE_";
    private static final String TYPE_AVATAR = "avatar";
    private static final String TYPE_IMAGE = "image";
    private static final int AVATAR_SIZE = 240;
    private static final int IMAGE_SIZE = 1280;
    private static final int STATE_SYNCED = 0;
    private static final int STATE_NOT_DOWNLOADED = 1;
    private static final int STATE_DOWNLOAD_FAILED = 2;
    private static final int STATE_SAVING_NAMES = 4;

    private static final String ACTION_LOAD_PROFILE_AT_FIRST = "com.vrmessaging.vrapp.LOAD_PROFILE_AT_FIRST";
    private static final String EXTRA_USER_NUMBER = "com.vrmessaging.vrapp.PROFILE_PICTURE_USER_NUMBER";
    private static final String EXTRA_TYPE = "com.vrmessaging.vrapp.PROFILE_PICTURE_TYPE";
    private static final String EXTRA_IS_DELETED = "com.vrmessaging.vrapp.PROFILE_PICTURE_IS_DELETEED";
    private static final String EXTRA_URI = "com.vrmessaging.vrapp.PROFILE_PICTURE_URI";
    private static final String EXTRA_HASH = "com.vrmessaging.vrapp.PROFILE_PICTURE_HASH";
    private static final String EXTRA_FIRST_NAME = "com.vrmessaging.vrapp.LOAD_PROFILE_AT_FIRST_NAME";
    private static final String EXTRA_LAST_NAME = "com.vrmessaging.vrapp.LOAD_PROFILE_AT_FIRST_LAST_NAME";

    private static final ZangiProfileServiceImpl instance = new ZangiProfileServiceImpl();

    private final Gson gson = new Gson();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Map<String, Future<?>> uploads = new ConcurrentHashMap<>();
    private final Set<String> downloads = ConcurrentHashMap.newKeySet();
    private final Set<String> editsInProgress = ConcurrentHashMap.newKeySet();
    private final Map<String, Profile> profileMap = new ConcurrentHashMap<>();

    private ZangiProfileServiceImpl() {
    }

    public static ZangiProfileServiceImpl getInstance() {
        return instance;
    }

    /** "first last" of the profile, or [defaultName] when it has no name. */
    public static String setNameByProfile(Profile profile, String defaultName) {
        if (profile == null) {
            return defaultName;
        }
        String first = profile.getFirstName() == null ? "" : profile.getFirstName().trim();
        String last = profile.getLastName() == null ? "" : profile.getLastName().trim();
        String name = (first + " " + last).trim();
        return name.isEmpty() ? defaultName : name;
    }

    public Profile getMyProfile() {
        String json = ZangiConfigurationService.INSTANCE.getString(MY_PROFILE, null);
        return json == null ? null : gson.fromJson(json, Profile.class);
    }

    public void setMyProfile(Profile profile) {
        ZangiConfigurationService.INSTANCE.putString(MY_PROFILE, profile == null ? null : gson.toJson(profile), true);
    }

    /** The profile of the user with this number as last read from the server (the signed-in user's own for theirs). */
    public Profile getUserProfile(String number) {
        if (number == null) {
            return null;
        }
        if (isMe(number)) {
            return getMyProfile();
        }
        String json = ZangiConfigurationService.INSTANCE.getString(USER_PROFILE + key(number), null);
        return json == null ? null : gson.fromJson(json, Profile.class);
    }

    /** The profile kept in memory under [key] for the lists; null when none is. */
    public Profile getProfileFromMap(String key) {
        return key == null ? null : profileMap.get(key);
    }

    /** Keeps [profile] in memory under [key]; a null profile removes the entry. */
    public void putProfileInMap(String key, Profile profile) {
        if (key == null) {
            return;
        }
        if (profile == null) {
            profileMap.remove(key);
        } else {
            profileMap.put(key, profile);
        }
    }

    /** The file of the user's small picture. */
    public String getProfileAvatarDir(String number) {
        return new File(profileDir(number), "avatar.jpg").getPath();
    }

    /** The file of the user's full-size picture. */
    public String getProfileAvatarImageDir(String number) {
        return new File(profileDir(number), "image.jpg").getPath();
    }

    /** The folder for pictures being taken for the profile. */
    public String getProfileTempDir() {
        return PathManager.INSTANCE.getTEMP_DIR() + "/profile";
    }

    /** The file of the picture chosen for the signed-in user's profile and not uploaded yet. */
    public String getProfileImageTempDir() {
        return getProfileTempDir() + "/image.jpg";
    }

    /** Whether the user's small (isAvatar) or full-size picture is on this device. */
    public boolean isFileExist(String number, boolean isAvatar) {
        return number != null && new File(isAvatar ? getProfileAvatarDir(number) : getProfileAvatarImageDir(number)).isFile();
    }

    /** Deletes the user's small (isAvatar) or full-size picture from this device. */
    public void deleteFileIfExist(String number, boolean isAvatar) {
        if (number != null) {
            new File(isAvatar ? getProfileAvatarDir(number) : getProfileAvatarImageDir(number)).delete();
        }
    }

    /** Deletes every picture of the user from this device. */
    public void deleteProfileAvatarDir(String number) {
        if (number != null) {
            deleteRecursively(profileDir(number));
        }
    }

    /** Marks the signed-in user's names as being saved, so a profile read from the server meanwhile keeps them. */
    public void setEditOrAddProfileInProgress(boolean inProgress, String key) {
        if (key == null) {
            return;
        }
        if (inProgress) {
            editsInProgress.add(key(key));
        } else {
            editsInProgress.remove(key(key));
        }
    }

    /** Saves the signed-in user's names and picture hash to the server; waits for the answer when [synchronous]. */
    public void editOrAddProfile(String firstName, String lastName, String img, boolean synchronous) {
        Future<?> future = executor.submit(() -> {
            ServiceResult<Profile> result = ZangiHTTPServices.getInstance().saveProfile(firstName, lastName, img);
            Profile my = getMyProfile();
            if (result != null && result.isOk() && my != null) {
                my.setFirstName(firstName);
                my.setLastName(lastName);
                my.setImg(img);
                if (my.getState() == STATE_SAVING_NAMES) {
                    my.setState(STATE_SYNCED);
                }
                setMyProfile(my);
            } else {
                Log.e(TAG, "profile not saved: " + (result == null ? "no connection" : result.getMessage()));
            }
            if (my != null) {
                setEditOrAddProfileInProgress(false, my.getKey());
            }
        });
        if (synchronous) {
            waitFor(future);
        }
    }

    /**
     * Takes the picture at [path] (a picked or cropped one) for the signed-in user's profile: it is turned upright,
     * scaled and kept as the profile's temporary picture, and announced with its hash (not uploaded yet).
     */
    public void downloadImageFromStorage(String path) {
        String number = ZangiEngineUtils.INSTANCE.getCurrentRegisteredUserId("");
        executor.submit(() -> {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_USER_NUMBER, number);
            byte[] bytes = path == null ? null : jpeg(decodeScaled(path, IMAGE_SIZE));
            File temp = new File(getProfileImageTempDir());
            if (bytes != null && write(temp, bytes)) {
                intent.putExtra(EXTRA_URI, temp.getPath());
                intent.putExtra(EXTRA_HASH, md5(bytes));
            } else {
                intent.putExtra(EXTRA_TYPE, TYPE_IMAGE);
                intent.putExtra(EXTRA_IS_DELETED, false);
            }
            NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.PROFILE_PICTURE_INTENT, intent);
        });
    }

    /** Stops the picture upload of this profile that has not finished yet. */
    public void stopupload(String key) {
        Future<?> upload = key == null ? null : uploads.remove(key(key));
        if (upload != null) {
            upload.cancel(true);
        }
    }

    /**
     * Uploads the picture at [path] as the signed-in user's full-size picture ([type] "image", with a small "avatar"
     * made from it) or as [type] alone, then keeps it as the user's pictures on this device.
     */
    public void uploadProfileImage(Profile profile, String path, String number, String type) {
        if (profile == null || number == null) {
            return;
        }
        String uploadKey = key(profile.getKey() != null ? profile.getKey() : number);
        Future<?> future = executor.submit(() -> {
            Bitmap full = decodeScaled(path, IMAGE_SIZE);
            byte[] image = jpeg(full);
            byte[] avatar = jpeg(full == null ? null : fitInto(full, AVATAR_SIZE));
            boolean done = image != null && avatar != null;
            if (done && TYPE_IMAGE.equals(type)) {
                done = isOk(ZangiHTTPServices.getInstance().uploadProfileImage(TYPE_IMAGE, base64(image)));
            }
            if (done && !Thread.currentThread().isInterrupted()) {
                done = isOk(ZangiHTTPServices.getInstance().uploadProfileImage(TYPE_AVATAR, base64(avatar)));
            }
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            if (done) {
                write(new File(getProfileAvatarImageDir(number)), image);
                write(new File(getProfileAvatarDir(number)), avatar);
                new File(path).delete();
            }
            Profile saved = getUserProfile(number);
            if (done && saved != null) {
                saved.setState(STATE_SYNCED);
                saveProfile(number, saved);
            }
            uploads.remove(uploadKey);
            postPictureResult(number, type, false, done ? getProfileAvatarDir(number) : null, profile.getImg());
        });
        uploads.put(uploadKey, future);
    }

    /** Removes the signed-in user's picture of this [type] from the server and this device. */
    public void deleteProfileImage(Profile profile, String key, String type) {
        String number = key != null ? key : profile == null ? null : profile.getKey();
        if (number == null) {
            return;
        }
        executor.submit(() -> {
            boolean done = isOk(ZangiHTTPServices.getInstance().deleteProfileImage(type));
            if (done) {
                deleteFileIfExist(number, TYPE_AVATAR.equals(type));
                Profile saved = getUserProfile(number);
                if (saved != null) {
                    saved.setImg("");
                    saved.setState(STATE_SYNCED);
                    saveProfile(number, saved);
                }
            }
            postPictureResult(number, type, done, null, null);
        });
    }

    /** Downloads the user's picture of this [type] ("avatar" or "image") from the server. */
    public void downloadProfilesBucketFromAmazon(Profile profile, String number, String type) {
        if (number == null || !downloads.add(key(number) + "/" + type)) {
            return;
        }
        executor.submit(() -> {
            try {
                Profile target = profile != null ? profile : getUserProfile(number);
                boolean done = download(number, type);
                if (target != null) {
                    target.setState(done ? STATE_SYNCED : STATE_DOWNLOAD_FAILED);
                    saveProfile(number, target);
                }
                if (done) {
                    postPictureResult(number, type, false, TYPE_AVATAR.equals(type) ? getProfileAvatarDir(number) : getProfileAvatarImageDir(number),
                            target == null ? null : target.getImg());
                }
            } finally {
                downloads.remove(key(number) + "/" + type);
            }
        });
    }

    /** Downloads the user's full-size picture when the profile has one that is not on this device. */
    public void getUserProfileFullSizeImage(String number) {
        Profile profile = getUserProfile(number);
        if (profile != null && profile.getImg() != null && !profile.getImg().isEmpty() && !isFileExist(number, false)) {
            downloadProfilesBucketFromAmazon(profile, number, TYPE_IMAGE);
        }
    }

    /**
     * Reads the user's profile from the server and keeps it, with its small picture; for the signed-in user the
     * names and the picture are then broadcast (LOAD_PROFILE_AT_FIRST) for the add-profile step. The future ends with
     * the read (null for no number).
     */
    public Future<?> getUserProfileFromServer(String number) {
        if (number == null || number.isEmpty()) {
            return null;
        }
        return executor.submit(() -> {
            ServiceResult<Profile> result = ZangiHTTPServices.getInstance().getProfile(number);
            if (!isOk(result) || result.getBody() == null) {
                return;
            }
            Profile server = result.getBody();
            Profile local = getUserProfile(number);
            Profile profile = local != null ? local : new Profile(number);
            if (profile.getKey() == null) {
                profile.setKey(number);
            }
            if (!editsInProgress.contains(key(number))) {
                profile.setFirstName(server.getFirstName());
                profile.setLastName(server.getLastName());
            }
            String img = server.getImg() == null ? "" : server.getImg();
            boolean changed = !img.equals(profile.getImg()) || !isFileExist(number, true);
            profile.setImg(img);
            boolean hasPicture = false;
            if (img.isEmpty()) {
                deleteProfileAvatarDir(number);
                profile.setState(STATE_SYNCED);
            } else if (changed) {
                deleteFileIfExist(number, false);
                profile.setState(STATE_NOT_DOWNLOADED);
                saveProfile(number, profile);
                hasPicture = download(number, TYPE_AVATAR);
                if (!hasPicture) {
                    deleteFileIfExist(number, true);
                }
                profile.setState(hasPicture ? STATE_SYNCED : STATE_DOWNLOAD_FAILED);
            } else {
                hasPicture = true;
            }
            saveProfile(number, profile);
            // The screens that show this user (the chats tab) take the name just read.
            NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.PROFILE_CHANGED, number);
            if (isMe(number)) {
                Intent intent = new Intent(ACTION_LOAD_PROFILE_AT_FIRST);
                Context context = MainApplication.Companion.getMainContext();
                intent.setPackage(context.getPackageName());
                intent.putExtra(EXTRA_USER_NUMBER, number);
                if (hasPicture) {
                    intent.putExtra(EXTRA_URI, getProfileAvatarDir(number));
                    intent.putExtra(EXTRA_HASH, img);
                }
                intent.putExtra(EXTRA_FIRST_NAME, profile.getFirstName());
                intent.putExtra(EXTRA_LAST_NAME, profile.getLastName());
                context.sendBroadcast(intent);
            } else if (changed) {
                postPictureResult(number, TYPE_AVATAR, img.isEmpty(), hasPicture ? getProfileAvatarDir(number) : null, img);
            }
        });
    }

    private boolean download(String number, String type) {
        ServiceResult<String> result = ZangiHTTPServices.getInstance().getProfileImage(number, type);
        if (!isOk(result) || result.getBody() == null) {
            return false;
        }
        try {
            byte[] bytes = Base64.decode(result.getBody(), Base64.DEFAULT);
            return write(new File(TYPE_AVATAR.equals(type) ? getProfileAvatarDir(number) : getProfileAvatarImageDir(number)), bytes);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private void saveProfile(String number, Profile profile) {
        if (isMe(number)) {
            setMyProfile(profile);
        } else {
            ZangiConfigurationService.INSTANCE.putString(USER_PROFILE + key(number), gson.toJson(profile), true);
        }
    }

    private void postPictureResult(String number, String type, boolean deleted, String uri, String hash) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_USER_NUMBER, number);
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_IS_DELETED, deleted);
        if (uri != null) {
            intent.putExtra(EXTRA_URI, uri);
        }
        if (hash != null) {
            intent.putExtra(EXTRA_HASH, hash);
        }
        NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.PROFILE_PICTURE_INTENT, intent);
    }

    private boolean isMe(String number) {
        String me = ZangiEngineUtils.INSTANCE.getCurrentRegisteredUserId("");
        return !me.isEmpty() && key(me).equals(key(number));
    }

    private static File profileDir(String number) {
        return new File(PathManager.INSTANCE.getZANGI_DIR() + "/profiles/" + key(number));
    }

    private static String key(String number) {
        // No number (an e-mail entry of a contact) names no user's folder: the paths then point at no file.
        return number == null ? "" : number.trim().replace("+", "");
    }

    private static boolean isOk(ServiceResult<?> result) {
        return result != null && result.isOk();
    }

    /** The picture at [path] turned upright and scaled to fit a [maxSide] square; null when it can't be read. */
    private static Bitmap decodeScaled(String path, int maxSide) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= maxSide) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        return ZangiFileUtils.INSTANCE.rotateBitmap(fitInto(bitmap, maxSide), ZangiFileUtils.INSTANCE.getExifOrientation(path));
    }

    private static Bitmap fitInto(Bitmap bitmap, int maxSide) {
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (side <= maxSide) {
            return bitmap;
        }
        float scale = (float) maxSide / side;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    private static byte[] jpeg(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out) ? out.toByteArray() : null;
    }

    private static String base64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean write(File file, byte[] bytes) {
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "can't write " + file + ": " + e.getMessage());
            return false;
        }
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    private static void waitFor(Future<?> future) {
        try {
            future.get();
        } catch (Exception e) {
            Log.e(TAG, "profile request failed: " + e.getMessage());
        }
    }

    /** The file of the picture a phone contact ([identifier]) has in the phone book, kept by the app. */
    public String getProfileNativeContactAvatarDir(String identifier) {
        return new File(profileDir("native_" + identifier), "avatar.jpg").getPath();
    }

    /** Fetches the profile of [number] from the server off the main thread; [callback] (may be null) runs after. */
    public static class GetUserProfileFromServerAsync extends android.os.AsyncTask<Void, Void, Void> {
        private final String number;
        private final Runnable callback;

        public GetUserProfileFromServerAsync(String number, Runnable callback) {
            this.number = number;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Future<?> fetch = getInstance().getUserProfileFromServer(number);
            try {
                if (fetch != null) fetch.get();
            } catch (Exception ignored) {
                // the profile stays as it was
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            if (callback != null) callback.run();
        }
    }
}
