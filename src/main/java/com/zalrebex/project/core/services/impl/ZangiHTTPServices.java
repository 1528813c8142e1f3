package com.zalrebex.project.core.services.impl;

import com.zalrebex.project.core.model.contact.Profile;
import com.zalrebex.project.core.model.http.GoogleSignInResponse;
import com.zalrebex.project.core.model.http.RateResponse;
import com.zalrebex.project.core.model.http.RatesListItem;
import com.zalrebex.project.core.model.http.ServiceResult;
import com.zalrebex.project.core.model.http.StickersServiceResultItem;
import com.zalrebex.project.core.model.http.UserRegistrationStatus;
import com.zalrebex.project.core.model.http.ZangiUserBalance;
import com.zalrebex.project.core.utils.AppUserManager;
import com.zalrebex.project.core.utils.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Blocking requests to the app server (call them off the main thread). Each returns the server's answer, or null
 * when the server can't be reached. The Boolean the callers pass is kept for the form of the calls: these
 * requests need no signed-in identity.
 */
public class ZangiHTTPServices {
    private static final String TAG = ZangiHTTPServices.class.getCanonicalName();
    private static final ZangiHTTPServices instance = new ZangiHTTPServices();

    public static ZangiHTTPServices getInstance() {
        return instance;
    }

    /** Has the server send a PIN to the e-mail; the body is the address it went to. */
    public ServiceResult<String> requestValidateByEmail(String email, String regionCode, boolean withToken) {
        return execute(HTTPServices.INSTANCE.getApi().validateEmail(email, regionCode));
    }

    /** The registration status of the "number" or "email" in the parameters. */
    public ServiceResult<UserRegistrationStatus> getUserRegistrationStatus(HashMap<String, String> parameters, boolean withToken) {
        return execute(HTTPServices.INSTANCE.getApi().registrationStatus(parameters));
    }

    /** The registration status of the "number" or "email" in the parameters, with the request's region code. */
    public ServiceResult<UserRegistrationStatus> checkUserRegistrationStatus(HashMap<String, String> parameters, boolean withToken) {
        return execute(HTTPServices.INSTANCE.getApi().registrationStatus(parameters));
    }

    /** The country the server places this device in: "countryCode" (ISO), "countryName", "regionCode". */
    public ServiceResult<Map<String, String>> getLocation(boolean withToken) {
        return execute(HTTPServices.INSTANCE.getApi().getLocation());
    }

    /** Signs in (or up) with a Google ID token; the body holds the access token, profile, number and e-mail. */
    public ServiceResult<GoogleSignInResponse> requestSignInByGoogleAccount(String idToken, String region, String deviceToken,
            String deviceName, String platformVersion, String appVersion, String engineVersion, String language,
            String platform, String pushToken) {
        Map<String, String> fields = new HashMap<>();
        put(fields, "idToken", idToken);
        put(fields, "region", region);
        put(fields, "deviceToken", deviceToken);
        put(fields, "deviceName", deviceName);
        put(fields, "platformVersion", platformVersion);
        put(fields, "appVersion", appVersion);
        put(fields, "engineVersion", engineVersion);
        put(fields, "language", language);
        put(fields, "platform", platform);
        put(fields, "pushToken", pushToken);
        return execute(HTTPServices.INSTANCE.getApi().signInByGoogleAccount(fields));
    }

    /** Tells the server to push nothing more to this token. */
    public ServiceResult<String> unRegisterPushNotification(String token, boolean withToken) {
        return execute(HTTPServices.INSTANCE.getApi().unRegisterPushNotification(token));
    }

    /** The user's personal invitation link: opening it leads a friend to the app and tells the server who invited them. */
    public ServiceResult<String> getInviteDeepLink(String number) {
        return execute(HTTPServices.INSTANCE.getApi().getInviteDeepLink(number));
    }

    /** Saves the signed-in user's names and picture hash; the body is the profile as the server now keeps it. */
    public ServiceResult<Profile> saveProfile(String firstName, String lastName, String img) {
        return execute(HTTPServices.INSTANCE.getApi().saveProfile(AppUserManager.INSTANCE.getUserNumber(),
                AppUserManager.INSTANCE.getPassword(), firstName, lastName, img));
    }

    /** The profile of the user with this number. */
    public ServiceResult<Profile> getProfile(String number) {
        return execute(HTTPServices.INSTANCE.getApi().getProfile(number));
    }

    /** Stores the signed-in user's picture of this type ("image" full size, "avatar" small), sent as Base64. */
    public ServiceResult<String> uploadProfileImage(String type, String base64Data) {
        return execute(HTTPServices.INSTANCE.getApi().uploadProfileImage(AppUserManager.INSTANCE.getUserNumber(),
                AppUserManager.INSTANCE.getPassword(), type, base64Data));
    }

    /** The picture of this type of the user with this number; the body is the picture in Base64. */
    public ServiceResult<String> getProfileImage(String number, String type) {
        return execute(HTTPServices.INSTANCE.getApi().getProfileImage(number, type));
    }

    /** Removes the signed-in user's picture of this type; the profile then has no picture. */
    public ServiceResult<String> deleteProfileImage(String type) {
        return execute(HTTPServices.INSTANCE.getApi().deleteProfileImage(AppUserManager.INSTANCE.getUserNumber(),
                AppUserManager.INSTANCE.getPassword(), type));
    }

    /** Tells the server the signed-in user's status: whether quick reply from notifications is on. */
    public ServiceResult<String> sendUserStatus(boolean quickChat) {
        return execute(HTTPServices.INSTANCE.getApi().sendUserStatus(AppUserManager.INSTANCE.getUserNumber(),
                AppUserManager.INSTANCE.getPassword(), quickChat));
    }

    /** Asks the server to notify the signed-in user when a contact joins ([show] true), or to stop. */
    public ServiceResult<String> setJoinPush(boolean show) {
        return execute(HTTPServices.INSTANCE.getApi().setJoinPush(AppUserManager.INSTANCE.getUserNumber(),
                AppUserManager.INSTANCE.getPassword(), show));
    }

    /** The countries the sticker store has packs for (their English names). */
    public ServiceResult<List<String>> getStickersCountry(boolean withToken) {
        return execute(HTTPServices.INSTANCE.getApi().getStickersCountry());
    }

    /** The sticker store's tabs and banners for the language and the country ("" for the server's default). */
    public ServiceResult<StickersServiceResultItem> getStickersMarket(String lang, String country, boolean withToken) {
        return execute(HTTPServices.INSTANCE.getApi().getStickersMarket(lang, country));
    }

    /** The sticker store file [name] of [path] ("<pack id>/<kind><density>"); the body is its bytes in Base64. */
    public ServiceResult<String> getStickerFile(String path, String name, boolean withToken) {
        return execute(HTTPServices.INSTANCE.getApi().getStickerFile(path, name));
    }

    /** A one-time token for the billing page to take a payment for [username]; asked as the signed-in user. */
    public ServiceResult<String> getVrappPaymentToken(String username, boolean withToken) {
        return execute(HTTPServices.INSTANCE.getApi().getVrappPaymentToken(AppUserManager.INSTANCE.getUserNumber(),
                AppUserManager.INSTANCE.getPassword(), username));
    }

    /**
     * Every country's call rates, with the rates of the client's country ([countryIso]); the body's currenciesRate
     * turns the prices into [currency]. Not ok for a currency the server has no rate for.
     */
    public ServiceResult<RateResponse> getCountrysList(String currency, String countryIso, boolean withToken) throws IOException {
        return HTTPServices.INSTANCE.getApi().getCountrysList(currency, countryIso).execute().body();
    }

    /** One country's call rates and the prices of its number prefixes; [code] is its ISO code. */
    public ServiceResult<RatesListItem> getChooseCountryInfo(String currency, String code, boolean withToken) throws IOException {
        return HTTPServices.INSTANCE.getApi().getChooseCountryInfo(currency, code).execute().body();
    }

    /** The signed-in user's credit; null when the server can't be reached. */
    public ServiceResult<ZangiUserBalance> getBalance(boolean withToken) {
        return execute(HTTPServices.INSTANCE.getApi().getBalance(AppUserManager.INSTANCE.getUserNumber(),
                AppUserManager.INSTANCE.getPassword()));
    }

    /** Whether the signed-in user may still buy credit (body true) or has reached the purchase limit (false). */
    public ServiceResult<Boolean> checkPurchasesLimit() throws IOException {
        return HTTPServices.INSTANCE.getApi().checkPurchasesLimit(AppUserManager.INSTANCE.getUserNumber(),
                AppUserManager.INSTANCE.getPassword()).execute().body();
    }

    /** The signed-in user's free call minutes. */
    public ServiceResult<Integer> getFreeMinutes() {
        return execute(HTTPServices.INSTANCE.getApi().getFreeMinutes(AppUserManager.INSTANCE.getUserNumber(),
                AppUserManager.INSTANCE.getPassword()));
    }

    /** Redeems the promo code for the signed-in user; the body is the new balance, the message says why a code is refused. */
    public ServiceResult<ZangiUserBalance> redeemPromoCode(String code) {
        return execute(HTTPServices.INSTANCE.getApi().redeemPromoCode(AppUserManager.INSTANCE.getUserNumber(),
                AppUserManager.INSTANCE.getPassword(), code));
    }

    /** Moves [amount] of the signed-in user's credit to the user with the number [to]; the body is the new balance. */
    public ServiceResult<ZangiUserBalance> transferBalance(String to, String amount) {
        return execute(HTTPServices.INSTANCE.getApi().transferBalance(AppUserManager.INSTANCE.getUserNumber(),
                AppUserManager.INSTANCE.getPassword(), to, amount));
    }

    /** Sends the text [message] as an SMS to the phone number [to], paid from the signed-in user's credit; body "OK" once sent. */
    public ServiceResult<String> sendSms(String to, String message, boolean withToken) {
        return execute(HTTPServices.INSTANCE.getApi().sendSms(AppUserManager.INSTANCE.getUserNumber(),
                AppUserManager.INSTANCE.getPassword(), to, message));
    }

    /** Cancels the requests still running and closes the idle connections. */
    /** Reports the user of this number to the server (spam or abuse). */
    public ServiceResult<String> reportContact(String number) {
        return execute(HTTPServices.INSTANCE.getApi().reportContact(AppUserManager.INSTANCE.getUserNumber(),
                AppUserManager.INSTANCE.getPassword(), number));
    }

    /** Asks the server to call the signed-in user and [number] back (a callback call). */
    public ServiceResult<String> requestCallBack(String number) {
        return execute(HTTPServices.INSTANCE.getApi().requestCallBack(AppUserManager.INSTANCE.getUserNumber(),
                AppUserManager.INSTANCE.getPassword(), number));
    }

    /** Which of the numbers and e-mails (comma separated) belong to app users: a list of fullNumber, email, registered. */
    public ServiceResult<java.util.List<Map<String, Object>>> checkNumbers(String numbers, String emails) {
        return execute(HTTPServices.INSTANCE.getApi().checkNumbers(numbers, emails));
    }

    /**
     * Adds ("add", in place of [oldNumber]) or removes ("remove") the app ID numbers (comma separated) of the signed-in
     * user's contact [contact]; the body is the contact's ID numbers as the server now keeps them.
     */
    public ServiceResult<List<String>> sendIdNumbers(String contact, String numbers, String oldNumber, String action) {
        return execute(HTTPServices.INSTANCE.getApi().sendIdNumbers(AppUserManager.INSTANCE.getUserNumber(),
                AppUserManager.INSTANCE.getPassword(), contact, numbers, oldNumber, action));
    }

    /** The presence of the app users among the numbers (comma separated): a list of number and lastActivity (seconds). */
    public ServiceResult<java.util.List<Map<String, Object>>> getLastActivities(String numbers) {
        return execute(HTTPServices.INSTANCE.getApi().lastActivities(numbers));
    }

    public void stop() {
        HTTPServices.INSTANCE.getClient().dispatcher().cancelAll();
        HTTPServices.INSTANCE.getClient().connectionPool().evictAll();
    }

    private static void put(Map<String, String> fields, String name, String value) {
        if (value != null) {
            fields.put(name, value);
        }
    }

    private static <T> ServiceResult<T> execute(Call<ServiceResult<T>> call) {
        try {
            Response<ServiceResult<T>> response = call.execute();
            return response.body();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return null;
        }
    }
}
