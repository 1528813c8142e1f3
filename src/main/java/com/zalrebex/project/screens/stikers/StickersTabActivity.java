/*
 * Shows a sticker store screen made of a tabbed ViewPager of sticker categories under an
 * auto-rotating banner carousel, plus an options menu that lists countries. Once the menu is
 * created, a background fetch of country names builds a checkable submenu. Picking a country, or
 * the automatic pick, stores the upper-cased name and starts DownloadMarketListTask, which fetches
 * tab and banner data and then rebuilds the tab host and pager on the UI thread. Banners load from
 * files on disk; missing ones are requested and appended later when a completion broadcast
 * arrives. Two receivers are registered in each onResume and released in onPause.
 */
package com.zalrebex.project.screens.stikers;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.StickerMarketActivity;
import com.zalrebex.project.core.model.http.ServiceResult;
import com.zalrebex.project.core.model.http.StickersServiceResultItem;
import com.zalrebex.project.core.model.http.StickersTabInfoItem;
import com.zalrebex.project.core.services.impl.ZangiConfigurationService;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.project.core.services.impl.ZangiStickerServiceImpl;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.core.utils.ZangiFileUtils;
import com.zalrebex.project.extended.dragndrop.DragNDropListActivity;
import com.zalrebex.project.screens.sms.AppModeNotifierActivity;
import com.zalrebex.project.utils.AlertDialogUtils;
import com.zalrebex.project.utils.ProjectUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import res.AnimRes;
import res.ColorResources;
import res.IdRes;
import res.LayoutRes;
import res.MenuRes;
import res.ResourceStrings;

/**
 * The fields below are wired in onCreate; the tab data, the adapter, the tab host and the banners
 * are rebuilt each time a market list download succeeds.
 */
public class StickersTabActivity extends AppModeNotifierActivity {

    private LinearLayout mProgressLayout;
    private TabHost mStickerTabHost;
    private TabWidget mStickerTabWidget;
    private ViewPager mViewPager;
    private ViewFlipper mViewFlipper;


    private StickersTabViewAdapter mAppSectionsPagerAdapter;
    /**
     * Cleared and refilled in place by DownloadMarketListTask.onPostExecute before setUpTabHost
     * builds a new adapter from it.
     */
    private ArrayList<StickersTabInfoItem> mStickersTabInfo = new ArrayList<StickersTabInfoItem>();
    /**
     * Banner ids from the last download; each id names a banner file on disk and becomes the view
     * id of its flipper page.
     */
    private ArrayList<Integer> mBannersList = new ArrayList<Integer>();
    private BroadcastReceiver mBanersDownloadeListener;
    private BroadcastReceiver mIncomingSmsListener;

    /**
     * Receives every touch on the banner flipper, so taps open the store and horizontal flings
     * change the banner.
     */
    private final GestureDetector detector = new GestureDetector(new SwipeGestureDetector());
    
    /**
     * A fling counts only when horizontal travel exceeds this many pixels and horizontal speed
     * exceeds SWIPE_THRESHOLD_VELOCITY pixels per second.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    /**
     * Kept so that the background country fetch and setMenuEnabled can reach item 0, the item
     * whose submenu holds the countries.
     */
    private Menu mStickersMenu;

    @Override
    @SuppressLint("RestrictedApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.stickers_tab_activity);

        View shadow = this.findViewById(IdRes.toolbar_shadow);
        if (shadow != null) {
            shadow.setVisibility(View.GONE);
        }
        Toolbar toolbar = (Toolbar) findViewById(IdRes.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(ResourceStrings.stickers_store_text);

        mViewPager = (ViewPager) findViewById(IdRes.pager);
        // Stops the pager from saving and restoring its own state, so pages come only from a fresh
        // download.
        mViewPager.setSaveEnabled(false);
        mStickerTabHost = (TabHost) findViewById(IdRes.tabhost);
        mStickerTabWidget = (TabWidget) findViewById(android.R.id.tabs);
        mStickerTabWidget.setElevation(ProjectUtils.dpToPx(3));
        mProgressLayout = (LinearLayout) findViewById(IdRes.progress_layout);

        mViewFlipper = (ViewFlipper) findViewById(IdRes.view_flipper);
        // Returning true consumes every event, so the detector gets the whole down-to-up sequence
        // it needs to recognise taps and flings.
        mViewFlipper.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                detector.onTouchEvent(event);
                return true;
            }
        });

        mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, AnimRes.left_in));
        mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, AnimRes.left_out));
        mViewFlipper.setAutoStart(true);
        // Each banner stays on screen for 4000 ms before the flipper advances.
        mViewFlipper.setFlipInterval(4000);
        mViewFlipper.startFlipping();
        
        // Starting adapter over the still-empty tab list; setUpTabHost replaces it after every
        // successful download.
        mAppSectionsPagerAdapter = new StickersTabViewAdapter(getSupportFragmentManager(), mStickersTabInfo, this, mStickerTabHost, mViewPager);
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(MenuRes.stickers_tab_activity, menu);
        mStickersMenu = menu;
        // The country list is fetched off the UI thread and the submenu is built back on it. If
        // the fetch fails, no submenu is built and no market list download starts from here.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            ServiceResult result = ZangiHTTPServices.getInstance().getStickersCountry(false);
            if (result != null && result.isOk() && mStickersMenu != null) {
                // Unchecked cast: the body of this result is taken to be a list of country names.
                final List<String> countryList = (List<String>) result.getBody();
                runOnUiThread(() -> buildStickerCountryesSubMenu(countryList));
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen and the settings item opens DragNDropListActivity; both still
        // pass the item on to super.
        int id = item.getItemId();
        
        if (id == android.R.id.home) {
            this.finish();
        } else if (id == IdRes.settings_button) {
            Intent intent = new Intent(this, DragNDropListActivity.class);
            this.startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }



    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with the registrations made by initBroadcastReceiver in onResume, so each
        // registration is released once per pause.
        unregisterReceiver(mBanersDownloadeListener);
        unregisterReceiver(mIncomingSmsListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The stored share-complete flag is reset before the reload, so each time the flag is set
        // the list is reloaded only once.
        if (ZangiConfigurationService.INSTANCE.getBoolean(Constants.IS_FACEBOOK_SHARE_COMPLET_FOR_STICKER, false)) {
            ZangiConfigurationService.INSTANCE.putBoolean(Constants.IS_FACEBOOK_SHARE_COMPLET_FOR_STICKER, false, true);
            downloadStickerList(null);
        }
        // New receiver objects are created and registered on every resume.
        initBroadcastReceiver();
    }

    /**
     * Static task holding only a WeakReference, so a pending download does not keep a closed
     * activity alive. Each callback returns early when the activity is gone or finishing. Its two
     * parameters are the language and the country code.
     */
    static class DownloadMarketListTask extends AsyncTask<String, Void, ServiceResult<StickersServiceResultItem>> {
        WeakReference<StickersTabActivity> weakStickersTabActivity;

        DownloadMarketListTask(StickersTabActivity activity) {
            weakStickersTabActivity = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            StickersTabActivity activity = weakStickersTabActivity.get();
            if (activity == null) {
                return;
            }
            if (activity.isFinishing()) {
                return;
            }
            // Hides the tabs behind the progress layout and disables the country item, so no other
            // country can be picked while the list loads.
            activity.mProgressLayout.setVisibility(View.VISIBLE);
            activity.mStickerTabHost.setVisibility(View.INVISIBLE);
            activity.setMenuEnabled(false);
        }

        @Override
        protected ServiceResult<StickersServiceResultItem> doInBackground(String... lang) {
            StickersTabActivity activity = weakStickersTabActivity.get();
            if (activity == null) {
                return null;
            }
            if (activity.isFinishing()) {
                return null;
            }

            // lang[0] is the language and lang[1] is the country code, which is an empty string
            // when none was given.
            return ZangiStickerServiceImpl.getInstance().downloadMarketList(lang[0], lang[1]);
        }


        @Override
        protected void onPostExecute(ServiceResult<StickersServiceResultItem> result) {
            StickersTabActivity activity = weakStickersTabActivity.get();
            if (activity == null) {
                return;
            }
            if (activity.isFinishing()) {
                return;
            }

            activity.mProgressLayout.setVisibility(View.GONE);
            activity.mStickerTabHost.setVisibility(View.VISIBLE);
            // A null result comes from an activity that was gone or finishing in the background,
            // or from the service itself; the old tab content stays and an error dialog is shown.
            if (result == null) {
                activity.setMenuEnabled(true);
                activity.showAlertWithMessage(ResourceStrings.not_connected_system_error);
                return;
            }

            activity.setMenuEnabled(true);

            // Both the body and its tab info must be present; otherwise the screen closes.
            if(result.getBody() != null && result.getBody().getTabInfo() != null) {
                List<StickersTabInfoItem> array = result.getBody().getTabInfo();
                activity.mStickersTabInfo.clear();
                activity.mStickersTabInfo.addAll(array);

                activity.mBannersList.clear();
                // The banner ids replace the previous set; loadBanners rebuilds the flipper only
                // when the number of pages differs from the new count.
                activity.mBannersList.addAll(result.getBody().getBanners());
                activity.loadBanners(activity.mBannersList);

                // Order matters: setUpTabHost creates the new adapter, which is then attached to
                // the pager, and only after that is the first tab selected.
                activity.setUpTabHost();
                activity.mViewPager.setAdapter(activity.mAppSectionsPagerAdapter);
                activity.mAppSectionsPagerAdapter.notifyDataSetChanged();
                activity.mStickerTabHost.setCurrentTab(0);
            } else {
                activity.finish();
            }
        }
    }

    /**
     * Inner class so it can reach the enclosing activity's mViewFlipper.
     */
    class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap stores the id of the visible page, which is the banner id set by
            // createBannerView, under STICKERS_GROUP_ID and then opens StickerMarketActivity.
            if (mViewFlipper.getCurrentView() != null) {
                int view_id = mViewFlipper.getCurrentView().getId();
                ZangiConfigurationService.INSTANCE.putInt(Constants.STICKERS_GROUP_ID, mViewFlipper.getCurrentView().getId());
                Intent intent = new Intent(StickersTabActivity.this, StickerMarketActivity.class);
                StickersTabActivity.this.startActivity(intent);
            }
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            

            try {
                // Example: a start x of 400, an end x of 250 and a velocityX of -900 give a travel
                // of 150 > 120 and a speed of 900 > 200, so the next banner slides in with the
                // left animations. The mirror case shows the previous banner with the right
                // animations. Any fling below either threshold, or any exception, returns false.
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(StickersTabActivity.this, AnimRes.left_in));
                    mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(StickersTabActivity.this, AnimRes.left_out));
                    mViewFlipper.showNext();
                    return true;
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(StickersTabActivity.this, AnimRes.right_in));
                    mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(StickersTabActivity.this, AnimRes.right_out));
                    mViewFlipper.showPrevious();
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Builds exactly two tabs whatever the list size: tab 0 is labelled with the first tab info
     * value in the main color, and tab 1 is the fixed recent tab. The tags are "0" and "1", and
     * each tab is registered with the fragment class the adapter returns for that position.
     */
    private void setUpTabHost() {
        // Must run first: it removes the old indicators and drops the old adapter before a new one
        // is made.
        cleanTabHost();
        // setup() is required before adding tabs to a TabHost that was found by id.
        mStickerTabHost.setup();
        
        mAppSectionsPagerAdapter = new StickersTabViewAdapter(getSupportFragmentManager(), mStickersTabInfo, this, mStickerTabHost, mViewPager);

        // the second tab is the "All Recent" tab
        for (int i = 0; i < 2; i++) {
            TabHost.TabSpec tab = mStickerTabHost.newTabSpec("" + i);
            RelativeLayout tabInfo = (RelativeLayout) getLayoutInflater().inflate(LayoutRes.tab_indikator_sticker_view, null);
            TextView text = (TextView) tabInfo.findViewById(IdRes.indicator_text);
            if (i == 1) {
                text.setText(ResourceStrings.all_recent);
            } else {
                // With an empty tab info list, tab 0 keeps the text of the indicator layout.
                if (i < mStickersTabInfo.size()) {
                    text.setText(mStickersTabInfo.get(i).getValue());
                    text.setTextColor(getApplicationContext().getResources().getColor(ColorResources.app_main_color));
                }
            }

            text.setAllCaps(true);
           
            tab.setIndicator(tabInfo);

            mAppSectionsPagerAdapter.addTab(tab, mAppSectionsPagerAdapter.getItem(i).getClass(), null);
        }
        mStickerTabHost.setCurrentTab(0);
        // Tab switches are forwarded to the adapter by tag so it can move the pager.
        mStickerTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                mAppSectionsPagerAdapter.onTabChanged(tabId);
            }
        });
    }

    private void cleanTabHost() {
        mStickerTabWidget.removeAllViews();
        mAppSectionsPagerAdapter = null;
    }

    private void downloadStickerList(String code) {
        // The language is the stored LANGUAGE_CODE, or, when that is "default", the device locale
        // language passed through ZangiEngineUtils.checkLocaleLanguage.
        String langInfo = ZangiConfigurationService.INSTANCE.getString(Constants.LANGUAGE_CODE, "default");
        String lang;
        if (langInfo.equals("default")) {
            lang = ZangiEngineUtils.checkLocaleLanguage(Locale.getDefault().getLanguage());
        } else {
            lang = langInfo;
        }

        // A null code is sent as an empty string, meaning no country is chosen.
        if (code == null) {
            code = "";
        }

        // Runs on the parallel pool and no earlier task is cancelled, so results are applied in
        // the order the tasks finish.
        new DownloadMarketListTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lang, code);
    }

    /**
     * Does nothing before the menu is inflated; item 0 is taken to be the country item.
     */
    private void setMenuEnabled(boolean enabled) {
        if (mStickersMenu != null && mStickersMenu.hasVisibleItems()) {
            MenuItem citiesItem = mStickersMenu.getItem(0);
            if (citiesItem != null) {
                citiesItem.setEnabled(enabled);
            }
        }
    }

    /**
     * The default choice is "WORLD WIDE"; an entry equal to the stored identity country, ignoring
     * case, replaces it, and the last such entry wins. Entries get ids 0, 1, 2, … in list order.
     * Every entry matching the choice is checked, saved under STICKER_COUNTRY_CODE and downloaded.
     * Example: ["World Wide","Russia","Armenia"] with identity "armenia" checks id 2 and downloads
     * "ARMENIA". If nothing matches, nothing is checked and nothing is downloaded.
     */
    private void buildStickerCountryesSubMenu(List<String> countriesNameList) {
        if(mStickersMenu == null) return;

        if(countriesNameList == null) return;

        // Clears the previous country items, so a rebuilt menu holds each entry only once.
        cleanCountriesSubMenu();
        final String identityCountry = ZangiConfigurationService.INSTANCE.getString("IDENTITY_COUNTRY_NAME.com.beint.zangi.core.c.b", "");
        String selectedCoutryName = "WORLD WIDE";
        for(final String countryName : countriesNameList) {
            if(countryName.toLowerCase().equals(identityCountry.toLowerCase())) {
                selectedCoutryName = countryName;
            }
        }

        int item_id = 0;
        for(final String item : countriesNameList) {
            if(item.toLowerCase().equals(selectedCoutryName.toLowerCase())) {
                addCountriesSubMenu(item_id, item, true);
                String toUpperCase = selectedCoutryName.toUpperCase();
                ZangiConfigurationService.INSTANCE.putString(Constants.STICKER_COUNTRY_CODE, toUpperCase);
                downloadStickerList(toUpperCase);
                item_id++;
            } else {
                addCountriesSubMenu(item_id, item, false);
                item_id ++;
            }
        }
        Menu subMenu = mStickersMenu.getItem(0).getSubMenu();
        if (subMenu != null) {
            // Exclusive checkable group: checking one country unchecks the others, like radio
            // buttons.
            subMenu.setGroupCheckable(Menu.NONE, true, true);
        }
    }

    /**
     * Every country item is added in group Menu.NONE, so removing that group empties the submenu.
     */
    private void cleanCountriesSubMenu() {
        if (mStickersMenu != null && mStickersMenu.hasVisibleItems()) {
            MenuItem subMenuItem = mStickersMenu.getItem(0);
            if (subMenuItem != null) {
                Menu subMenu = subMenuItem.getSubMenu();
                if (subMenu != null) {
                    subMenu.removeGroup(Menu.NONE);
                }
            }
        }

    }

    private void addCountriesSubMenu(int itemId, final String originalCountryName, boolean checked) {
        // The label comes from getNameByLocalization. For an unknown name it is "", substring
        // throws, and the catch falls back to the original name. Example: "Germany" stays
        // "Germany", while "russia" becomes the localized string with only its first letter
        // upper-cased.
        String countryName = getNameByLocalization(originalCountryName.toLowerCase());
        if (mStickersMenu != null && mStickersMenu.hasVisibleItems()) {
            MenuItem citiesItem = mStickersMenu.getItem(0);
            if (citiesItem != null) {
                Menu subMenu = citiesItem.getSubMenu();
                if (subMenu != null) {

                    String correctCountry  = countryName.toLowerCase();
                    String country;
                    try {
                        String letterUp = correctCountry.substring(0, 1).toUpperCase();
                        String letterDown = correctCountry.substring(1);
                        country = letterUp + letterDown;
                    } catch (Exception ex) {
                        country = originalCountryName;
                    }

                    MenuItem item = subMenu.add(Menu.NONE, itemId, 0, country);
                    item.setCheckable(true);
                    if (checked) {
                        item.setChecked(true);
                    }
                    // Returning true consumes the click, so onOptionsItemSelected is not called
                    // for country items.
                    item.setOnMenuItemClickListener((it) -> {
                        it.setChecked(true);
                        ZangiConfigurationService.INSTANCE.putString(Constants.STICKER_COUNTRY_CODE, originalCountryName.toUpperCase());
                        downloadStickerList(originalCountryName.toUpperCase());
                        return true;
                    });
                }
            }
        }
    }

    /**
     * Maps three lower-case English names to string resources; any other name gives "".
     */
    private String getNameByLocalization(String country) {
        String result = "";
        switch (country) {
            case "world wide":
                result = getString(ResourceStrings.stickers_menu_language_worldwide);
                break;
            case "russia":
                result = getString(ResourceStrings.stickers_menu_language_russia);
                break;
            case "armenia":
                result = getString(ResourceStrings.stickers_menu_language_armenia);
                break;
            default:
                break;
        }
        return result;
    }

    private void initBroadcastReceiver() {
        // Handles only finished downloads named "banner.png", the name loadBanners requests.
        // bucket_id is parsed as a long and becomes the page id, and the page is appended, so
        // banners can end up in arrival order.
        mBanersDownloadeListener = new BroadcastReceiver() {
            
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getBooleanExtra("download_complite",false)) {
                    if(intent.getStringExtra("fileName").equals("banner.png")) {
                        View bannerView = createBannerView(intent.getStringExtra("file_path"), (Long.parseLong(intent.getStringExtra("bucket_id"))));
                        mViewFlipper.addView(bannerView);
                    }
                }  
            }
        };
        // From API 33 a registration must state whether it is exported; RECEIVER_NOT_EXPORTED
        // limits it to the app's own broadcasts.
        if (android.os.Build.VERSION.SDK_INT >= 33) registerReceiver(mBanersDownloadeListener, new IntentFilter(Constants.DOWNLOAD_SINGL_STICKER), RECEIVER_NOT_EXPORTED);
        else registerReceiver(mBanersDownloadeListener, new IntentFilter(Constants.DOWNLOAD_SINGL_STICKER));

        mIncomingSmsListener = new BroadcastReceiver() {
            
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any incoming text containing "payment", ignoring case, reloads the list with no
                // country code.
                String msg = intent.getStringExtra("com.vrmessaging.vrapp.generic_sms_text");
                if(msg != null) {
                    if (msg.toLowerCase().contains("payment")) {
                        downloadStickerList(null);
                    }
                }  
            }
        };
        if (android.os.Build.VERSION.SDK_INT >= 33) registerReceiver(mIncomingSmsListener, new IntentFilter("com.vrmessaging.vrapp.generic_sms_receiver"), RECEIVER_NOT_EXPORTED);
        else registerReceiver(mIncomingSmsListener, new IntentFilter("com.vrmessaging.vrapp.generic_sms_receiver"));
    }

    private void loadBanners(List<Integer> bannerList) {
        
        // Skips the rebuild when the page count already equals the id count. For example, 3 pages
        // and 3 ids leave the flipper untouched even if the ids differ.
        if (mViewFlipper.getChildCount() == mBannersList.size()) {
            return;
        }
        
        if (mViewFlipper.getChildCount() > 0) {
            mViewFlipper.removeAllViews();
        }
        
        for (int i = 0; i < bannerList.size(); i++) {
            View bannerView = null;
            
            // Each banner id maps through the sticker service to its local file path.
            File sticker = new File(ZangiStickerServiceImpl.getInstance().getDovnloadedBanersPath(bannerList.get(i) + ""));
            String face = "";
            if (sticker.exists()) {
                bannerView = createBannerView(sticker.getAbsolutePath(), (long)bannerList.get(i));
                mViewFlipper.addView(bannerView);
            } else {
                // A missing banner is requested under "<id>/baners<density>"; it appears later
                // through mBanersDownloadeListener.
                face = bannerList.get(i) + "/baners" + ZangiFileUtils.getDensityName(MainApplication.Companion.getMainContext());
                ZangiStickerServiceImpl.getInstance().downloadSingleSticker(face, "banner.png", "");
            }
        }
    }

    /**
     * Wraps the center-cropped image in a RelativeLayout whose id is the banner id cast to int;
     * onSingleTapUp reads that id back.
     */
    private View createBannerView(String path, long stickerId) {
        ImageView imageView = new ImageView(this);
        RelativeLayout layout = new RelativeLayout(this);
        layout.setId((int) stickerId);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(param);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // decodeFile returns null for an unreadable file, which leaves the image empty.
        Bitmap bmp = BitmapFactory.decodeFile(path);
        imageView.setImageBitmap(bmp);
        
        imageView.setLayoutParams(layoutParams);
        layout.addView(imageView);
        
        return layout;
    }

    /**
     * Shows a modal message dialog that cannot be cancelled by back or outside taps; its OK button
     * only dismisses it. The dialog is also registered with AlertDialogUtils as the current
     * dialog.
     */
    protected void showAlertWithMessage(int message) {
        AlertDialog.Builder alertDialog = AlertDialogUtils.getAlertDialog(this);
        alertDialog.setTitle(ResourceStrings.titel_zangi);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(getString(ResourceStrings.ok).toUpperCase(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert = alertDialog.create();
        alert.show();
        // The width is applied after show(), so the dialog's own layout does not replace it.
        alert.getWindow().setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT);
        AlertDialogUtils.setCurrentDialog(alert);
    }
}
