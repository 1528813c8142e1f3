/*
 * Shows the user's credit balance and the ways to add, transfer or learn about credit, choosing at
 * creation which purchase panel is visible from build flags. Balance loading runs on a worker
 * thread that posts view updates back through a main-looper Handler and keeps the result in a
 * static field that other code reads through static accessors. Purchase-limit checks follow the
 * same thread-then-UI pattern and either run a caller's callback or swap the purchase list for an
 * info panel. Registration events, an app broadcast and every resume reload the balance; the
 * observers are removed in onDestroy and the receiver in onPause.
 */
package com.zalrebex.project;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.Unit;

import com.zalrebex.project.core.configfile.UrlConfigType;
import com.zalrebex.project.core.events.RegistrationEventArgs;
import com.zalrebex.project.core.model.http.ServiceResult;
import com.zalrebex.project.core.model.http.VirtualNetwork;
import com.zalrebex.project.core.model.http.ZangiUserBalance;
import com.zalrebex.project.core.services.impl.SignalingService;
import com.zalrebex.project.core.services.impl.StorageService;
import com.zalrebex.project.core.services.impl.ZangiConfigurationService;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.project.core.services.impl.ZangiNetworkService;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.NotificationCenter;
import com.zalrebex.project.core.utils.VirtualNetworkManager;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.core.utils.ZangiStringUtils;
import com.zalrebex.project.core.wrapper.ProjectWrapperHolder;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.screens.PaidAndCreditFragment;
import com.zalrebex.project.screens.RatesFragmentActivity;
import com.zalrebex.project.screens.settings.free.minutes.ScreenMyFreeMinutes;
import com.zalrebex.project.screens.settings.more.settings.AboutCreditFragment;
import com.zalrebex.project.screens.settings.more.settings.PromoCodeFragment;
import com.zalrebex.project.screens.settings.transfer.BalanceTransferActivity;
import com.zalrebex.project.screens.sms.AppModeNotifierActivity;
import com.zalrebex.project.utils.AlertDialogUtils;
import com.zalrebex.project.utils.Base64;
import com.zalrebex.project.utils.SkuDetails;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import res.IdRes;
import res.LayoutRes;
import res.ResourceStrings;

public class BuyCreditActivity extends AppModeNotifierActivity {

    private BaseScreen mBaseScreen;
    /**
     * Log tag shared by the worker threads and exposed through getTag().
     */
    private static String TAG = BuyCreditActivity.class.getCanonicalName();

    /**
     * Returns the live screen or null, since the weak reference is cleared in onDestroy and does
     * not keep a finished activity in memory.
     */
    public static synchronized BuyCreditActivity getInstance() {
        return thisWeak.get();
    }

    /**
     * Called with this at the end of onCreate and with null in onDestroy, so getInstance only sees
     * the screen between those two calls.
     */
    public static synchronized void setInstance(BuyCreditActivity activity) {
        thisWeak = new WeakReference<>(activity);
    }

    private final Integer tempid = 18766;

    LinearLayoutManager layoutManager;
    private boolean iabStarted = false;
    private String userNumberBase64;
    List<String> skus = new ArrayList<>();
    List<SkuDetails> skudLst = new ArrayList<>();

    private Toolbar toolbar;
    private RecyclerView buyCreditListView;
    private RecyclerView stripeCreditListView;
    private RelativeLayout progressBar;
    private ProgressBar balanceProgress;
    private TextView iabInfoTitle;
    private TextView iabInfoText;
    private LinearLayout iabInfoLayout;
    private String userNumber;
    private static WeakReference<BuyCreditActivity> thisWeak = new WeakReference<>(null);
    /**
     * Posts results from the balance thread back to the main thread, where the views may be
     * touched.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Static so the last fetched balance is shared across instances and outlives recreation; -1
     * means no balance has been loaded yet.
     */
    private static double balancePrice = -1;
    private TextView balanceCount;
    private TextView purchaseCreditText;
    private LinearLayout googlePurchesLayout;
    private LinearLayout linkPurchesLayout;
    private Button buyCreditButton;
    private LinearLayout purchaseUnavailableLayout;
    private List<VirtualNetwork> networkList = new ArrayList<>();

    /**
     * Reasons showIabInfo can display in place of the purchase list; each picks a title and text
     * pair.
     */
    public enum PurchRequestCase {
        NO_CONNECTION,
        NO_SERVER,
        NO_PLAY_MARKET,
        LIMIT_REACHED
    }

    private View.OnClickListener balanceTransferClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A visible balance spinner means the balance is not known yet, so the transfer is
            // refused with the same no-connection message as being offline or unregistered.
            if (ZangiNetworkService.INSTANCE.isOnline() == false || SignalingService.INSTANCE.isRegistered() == false || getBalanceProgress(BuyCreditActivity.this).isShown()) {
                showInfoMessageFor(BuyCreditActivity.this, ResourceStrings.iab_no_connection);
            } else if (getBalancePrice() > 0) {
                Intent balaneTransferIntent = new Intent(BuyCreditActivity.this, BalanceTransferActivity.class);
                // Request code 20000 is matched in onActivityResult, where a successful transfer
                // closes this screen.
                startActivityForResult(balaneTransferIntent, 20000);
            } else {
                AlertDialogUtils.showAlertWithMessage(BuyCreditActivity.this, ResourceStrings.app_name, ResourceStrings.no_credit_text, true);
            }
        }
    };

    private View.OnClickListener aboutCreditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BaseScreen.getScreenService().showFragment(AboutCreditFragment.class);
        }
    };

    private View.OnClickListener pairCreditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The paid-and-credit fragment needs a connection; offline the user only gets a toast.
            if (ZangiNetworkService.INSTANCE.isOnline())
                showPairAndCreditFor(BuyCreditActivity.this);
            else
                BaseScreen.showCustomToast(BuyCreditActivity.this, ResourceStrings.settings_referral_nointernet_alert_text);
        }
    };

    private View.OnClickListener seeOurRatesOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (ZangiNetworkService.INSTANCE.isOnline())
                showZangiRatesFor(BuyCreditActivity.this, Locale.getDefault().getLanguage());
            else
                BaseScreen.showCustomToast(BuyCreditActivity.this, ResourceStrings.settings_referral_nointernet_alert_text);
        }
    };

    private View.OnClickListener freeMinutesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BaseScreen.getScreenService().showFragment(ScreenMyFreeMinutes.class);
        }
    };

    private RelativeLayout pairCreditLayout;
    private BroadcastReceiver getBalanceReceiver;
    private boolean isPromoCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All findViewById lookups below depend on this layout being set first.
        setContentView(LayoutRes.buy_credit_activity);
        View shaddow = findViewById(IdRes.toolbar_shadow);
        if (shaddow != null) {
            shaddow.setVisibility(View.GONE);
        }

        toolbar = findViewById(IdRes.toolbar);
        toolbar.setTitle(ResourceStrings.learn_how);
        // Read once here; later visibility of the promo-code entry follows this copy.
        isPromoCode = Constants.IS_PROMO_CODE;
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Horizontal manager for a purchase list; it is created here but not attached to either
        // RecyclerView in this class.
        layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        buyCreditListView = findViewById(IdRes.buy_credit_list);
        stripeCreditListView = findViewById(IdRes.stripe_credit_list);
        progressBar = findViewById(IdRes.progress_bar);
        balanceProgress = findViewById(IdRes.balance_loader);
        balanceCount = findViewById(IdRes.balance);
        iabInfoText = findViewById(IdRes.iab_info_text);
        iabInfoTitle = findViewById(IdRes.iab_info_title);
        iabInfoLayout = findViewById(IdRes.iab_info_layout);
        purchaseCreditText = findViewById(IdRes.purchase_credit_text);
        pairCreditLayout = findViewById(IdRes.paid_credit_layout);
        pairCreditLayout.setOnClickListener(pairCreditClickListener);

        VirtualNetworkManager vrManager = VirtualNetworkManager.INSTANCE;
        String callNamet = (String) vrManager.getNetworkCallName().getValue();
        final String msg1 = getResources().getString(ResourceStrings.tab_purchase_info_text);
        final String networkcallname = getResources().getString(ResourceStrings.out_call);
        // The call name from VirtualNetworkManager fills the format placeholder; when it is empty
        // the out-call string is used, so the text is never formatted with a blank name.
        purchaseCreditText.setText(String.format(msg1, TextUtils.isEmpty(callNamet) ? networkcallname : callNamet));
        // The observer repeats the same fallback whenever the call name changes, and is tied to
        // this activity's lifecycle so it stops when the screen is destroyed.
        vrManager.getNetworkCallName().observe(BuyCreditActivity.this, callName -> purchaseCreditText.setText(String.format(msg1, !TextUtils.isEmpty((String) callName) ? (String) callName : networkcallname)));

        googlePurchesLayout = findViewById(IdRes.google_purchess_layout);
        linkPurchesLayout = findViewById(IdRes.link_purches_layout);
        buyCreditButton = findViewById(IdRes.buy_credit_layout);

        purchaseUnavailableLayout = findViewById(IdRes.payments_unavailable_layout);

        // Exactly one panel is shown: the store purchase panel wins if its flag is set, otherwise
        // the web-link panel, and with neither flag the unavailable panel is shown and the
        // purchase text hidden.
        if (Constants.IS_GOOG_PLAY_PURCHASE_ENABLED) {
            googlePurchesLayout.setVisibility(View.VISIBLE);
            linkPurchesLayout.setVisibility(View.GONE);
            purchaseUnavailableLayout.setVisibility(View.GONE);

        } else {
            if (Constants.IS_WEB_PURCHASE_ENABLED) {
                googlePurchesLayout.setVisibility(View.GONE);
                linkPurchesLayout.setVisibility(View.VISIBLE);
                purchaseCreditText.setVisibility(View.VISIBLE);
                purchaseUnavailableLayout.setVisibility(View.GONE);

            } else {
                googlePurchesLayout.setVisibility(View.GONE);
                linkPurchesLayout.setVisibility(View.GONE);
                purchaseCreditText.setVisibility(View.GONE);
                purchaseUnavailableLayout.setVisibility(View.VISIBLE);

            }
        }

        buyCreditButton.setOnClickListener(view -> {

            // networkList is read at click time, so it sees the list loaded near the end of
            // onCreate even though this listener is set earlier; any stored virtual network blocks
            // buying with an alert.
            if (networkList != null && !networkList.isEmpty()) {
                AlertDialogUtils.showAlertWithMessage(BuyCreditActivity.this, ResourceStrings.by_credit_alert_title, ResourceStrings.by_credit_alert_text, false);
            } else {
                if (ZangiNetworkService.INSTANCE.isOnline()) {
                    // The web top-up opens only while the purchase limit allows another purchase.
                    checkPurchaseLimit(() -> BaseScreen.getScreenService().showFragment(WebViewFragment.class));
                } else {
                    // Offline, nothing is requested and only a not-connected toast is shown.
                    BaseScreen.showCustomToast(this, ResourceStrings.not_connected);
                }
            }
        });

        RelativeLayout promoCode = findViewById(IdRes.promo_code);

        View seeOurRates = findViewById(IdRes.see_our_rates);
        View myFreeMinutes = findViewById(IdRes.my_free_minutes);
        View aboutCredit = findViewById(IdRes.about_credit);

        View balanceTransfer = findViewById(IdRes.balance_transfer);

        // The balance transfer entry opens the transfer screens through its listener.
        balanceTransfer.setOnClickListener(balanceTransferClickListener);
        if (isPromoCode) {
            promoCode.setVisibility(View.VISIBLE);
            promoCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ZangiNetworkService.INSTANCE.isOnline())
                        BaseScreen.getScreenService().showFragment(PromoCodeFragment.class);
                    else
                        BaseScreen.showCustomToast(BuyCreditActivity.this, ResourceStrings.settings_referral_nointernet_alert_text);
                }
            });
        } else {
            promoCode.setVisibility(View.GONE);
        }

        // Rates entry is always hidden, so its listener is not attached.
        seeOurRates.setVisibility(View.GONE);

        if (Constants.IS_MY_FREE_MINUTES_ENABLED) {
            myFreeMinutes.setVisibility(View.VISIBLE);
            myFreeMinutes.setOnClickListener(freeMinutesClickListener);

        } else {
            myFreeMinutes.setVisibility(View.GONE);
        }

        if (Constants.IS_ABOUT_CREDIT) {
            aboutCredit.setVisibility(View.VISIBLE);
            aboutCredit.setOnClickListener(aboutCreditClickListener);
        } else {
            aboutCredit.setVisibility(View.GONE);
        }

        // Loaded before observers are added, so a registration event can't see the initial empty
        // list.
        networkList = StorageService.INSTANCE.getVirtualNetworks();

        // Publishes the instance before observers start, so callbacks arriving later can reach it
        // through getInstance.
        setInstance(this);
        addObservers();
    }

    private void addObservers() {
        // The lambda runs for each registration event and must return Unit because the observer
        // API is Kotlin-typed.
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationType.REGISTRATION_EVENT, response -> {
            RegistrationEventArgs eventArg = (RegistrationEventArgs) response;
            switch (eventArg.getEventType()) {
                case REGISTRATION_OK:
                    // A successful registration reloads the balance and re-runs the limit check,
                    // whose empty callback means success changes nothing beyond the progress shown
                    // by checkPurchaseLimit.
                    balanceShow(balanceCount, balanceProgress);
                    checkPurchaseLimit(new CheckLimitCallback() {
                        @Override
                        public void finishedSuccessful() {
                            //no future actions here
                        }
                    });
                    break;

                // Every non-ready state blanks the balance and shows the spinner, which also makes
                // the transfer click report no connection until the balance returns.
                case REGISTRATION_INPROGRESS:
                case REGISTRATION_NOK:
                case CONNECTION_NOK:
                case UNREGISTRATION_INPROGRESS:
                case UNREGISTRATION_NOK:
                case UNREGISTRATION_OK:
                    balanceCount.setText("");
                    if (balanceProgress.getVisibility() != View.VISIBLE) {
                        balanceProgress.setVisibility(View.VISIBLE);
                    }
                    break;

            }
            return Unit.INSTANCE;
        });
    }

    /**
     * Works only on the views passed in, which lets the broadcast receiver and registration
     * observer refresh the same widgets through showBalanceFor.
     */
    private void balanceShow(final TextView balanceCount, final View balanceProgress) {
        if (ZangiNetworkService.INSTANCE.isOnline()) {
            // The balance request is a blocking HTTP call, so it runs off the main thread; only
            // the posted runnables touch views.
            new Thread("get balance thread") {

                @Override
                public void run() {
                    super.run();
                    Log.i(TAG, "Balance request!!!!!!!!!!");
                    if (handler != null) {
                        // Clears the old value and shows the spinner before the request so a stale
                        // balance is never shown while loading.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                balanceCount.setText("");
                                if (balanceProgress.getVisibility() != View.VISIBLE) {
                                    balanceProgress.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                    String balance = null;
                    ServiceResult<ZangiUserBalance> res = null;
                    try {
                        // Any exception leaves res null, which is handled the same as a failed
                        // response below.
                        res = ZangiHTTPServices.getInstance().getBalance(true);
                    } catch (Exception e) {
                        Log.e(TAG, "Error" + e.getMessage());
                    }
                    // A balance is accepted only if the result is ok and both the body and its
                    // balance are present; otherwise balanceText stays null and the spinner keeps
                    // showing.
                    if (res != null && res.isOk() && res.getBody() != null && res.getBody().getBalance() != null) {
                        setBalancePrice(res.getBody().getBalance().doubleValue());
                        String currency = StorageService.INSTANCE.getStringSetting(Constants.CURRENCY_CODE_VALUE, "");
                        // The currency code is stored only when none is saved yet, so the first
                        // received code stays the stored value.
                        if (currency.length() < 1) {
                            StorageService.INSTANCE.setSettings(Constants.CURRENCY_CODE_VALUE, res.getBody().getCurrencyCode());
                        }
                        // Formats with two decimals in the device locale, e.g. 12.5 with code USD
                        // gives "12.50 USD", or "12,50 USD" under a comma-decimal locale.
                        balance = String.format(Locale.getDefault(), "%.2f %s", getBalancePrice(), res.getBody().getCurrencyCode());
                    }
                    final String balanceText = balance;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "BALANCE = " + balanceText);
                                // On failure nothing is posted to change the views, so the text
                                // stays blank and the spinner visible from the first post.
                                if (balanceText != null) {
                                    balanceCount.setText(balanceText);
                                    balanceProgress.setVisibility(View.INVISIBLE);
                                }
                            }
                        });
                    }
                }
            }.start();
        } else {
            // Offline, only the text is cleared; the spinner keeps whatever state it had.
            balanceCount.setText("");
        }
    }

    /**
     * Shows the progress panel at once, queries the server limit on a worker thread and reports
     * back on the UI thread through one of three info cases or the callback.
     */
    private void checkPurchaseLimit(final CheckLimitCallback resultCallback) {
        // Hides the info panel and both purchase lists so no stale state is visible while the
        // check runs.
        showProgressBar();
        final Context currAct = this;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ServiceResult<Boolean> res = null;
                try {
                    // Only IOException is caught; it leaves res null and is shown as
                    // NO_CONNECTION.
                    res = ZangiHTTPServices.getInstance().checkPurchasesLimit();
                } catch (IOException ioe) {
                    Log.e(TAG, "unable to make checkPurchases limit request" + ioe.toString());
                }
                if (currAct == null || (currAct != null && currAct instanceof Activity && ((Activity) currAct) == null))
                    return;

                if (res == null) {
                    ((Activity) currAct).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showIabInfoFor(BuyCreditActivity.this, PurchRequestCase.NO_CONNECTION);
                        }
                    });
                } else if (!res.isOk()) {
                    ((Activity) currAct).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showIabInfoFor(BuyCreditActivity.this, PurchRequestCase.NO_SERVER);
                        }
                    });
                } else {
                    // The body carries whether another purchase is allowed: true runs the
                    // callback, false shows the limit-reached text.
                    final boolean bResult = res.getBody();
                    ((Activity) currAct).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (bResult == true) {
                                // The progress panel is not hidden here, so a callback that shows
                                // content must hide it itself, as onButtonClick does.
                                resultCallback.finishedSuccessful();
                            } else {
                                showIabInfoFor(BuyCreditActivity.this, PurchRequestCase.LIMIT_REACHED);
                            }
                        }
                    });
                }

            }
        }).start();
    }

    private void redirectToZangiWab() {
        Uri uri;

        String username = ZangiConfigurationService.INSTANCE.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
        String password = ZangiConfigurationService.INSTANCE.getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", null);
        if (ZangiStringUtils.isNullOrEmpty(username) || ZangiStringUtils.isNullOrEmpty(password))
            return;
        try {
            final String AUTHZ_HEADER_FORMAT = "%s:%s";
            String authorization = String.format(AUTHZ_HEADER_FORMAT, username, password);

            String base64auh = android.util.Base64.encodeToString(authorization.getBytes("UTF-8"), android.util.Base64.NO_WRAP);
            String WEB_TOPUP_URL = ProjectWrapperHolder.INSTANCE.getUrlByType(UrlConfigType.WEB_TOPUP.ordinal());
            uri = Uri.parse(WEB_TOPUP_URL);

            Intent webPurchIntent = new Intent(Intent.ACTION_VIEW, uri);
            Bundle headers = new Bundle();

            headers.putString("credentials", base64auh);
            webPurchIntent.putExtra("com.android.browser.headers", headers);
            this.startActivity(webPurchIntent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initIab() {
        if (iabStarted == true) {
            return;  //init only once
        }

        skus.clear();
        skus.add("zangi.inapp.consumable_2");
        skus.add("zangi.inapp.consumable_3");

        // An empty user id means no registered user, so the screen closes instead of continuing.
        userNumber = ZangiEngineUtils.INSTANCE.getCurrentRegisteredUserId("");
        if (userNumber.isEmpty()) {
            finish();
            return;
        }

        int err = Constants.UNDEFINED;

        initIabListeners();
        // Keeps the user number in Base64 form for later purchase requests.
        userNumberBase64 = Base64.encode(userNumber.getBytes());
    }

    private void initIabListeners() {

    }

    private void removerObservers() {
        NotificationCenter.INSTANCE.removeObserver(this);
    }

    /**
     * Run on the UI thread by checkPurchaseLimit only when the server allows another purchase.
     */
    public interface CheckLimitCallback {
        void finishedSuccessful();
    }

    /**
     * Replaces the purchase list with an info panel; it returns early if the layout or list is
     * missing.
     */
    private void showIabInfo(final PurchRequestCase prc) {
        if (iabInfoLayout == null || buyCreditListView == null) {
            return;
        }
        // The title is made visible first so cases that use it show it again after a case that hid
        // it.
        iabInfoTitle.setVisibility(View.VISIBLE);
        switch (prc) {
            case NO_CONNECTION:
                iabInfoTitle.setText(getResources().getText(ResourceStrings.iab_no_connection));
                iabInfoText.setText(getResources().getText(ResourceStrings.not_connected));
                break;
            case NO_SERVER:
                iabInfoTitle.setText(getResources().getText(ResourceStrings.iab_no_connection));
                iabInfoText.setText(getResources().getText(ResourceStrings.not_connected_server_error));
                break;
            // The store and limit cases show only body text, so the title is hidden.
            case NO_PLAY_MARKET:
                iabInfoTitle.setVisibility(View.GONE);
                iabInfoText.setText(getResources().getText(ResourceStrings.iab_play_market));
                break;
            case LIMIT_REACHED:
                iabInfoTitle.setVisibility(View.GONE);
                iabInfoText.setText(getResources().getText(ResourceStrings.credit_limit_text));
                break;
        }
        // The info panel takes the place of the list, the purchase text and the progress panel.
        iabInfoLayout.setVisibility(View.VISIBLE);
        buyCreditListView.setVisibility(View.GONE);
        purchaseCreditText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    private void showInfoMessage(int msg) {

        // Uses the application context so the toast does not hold this activity.
        Context context = MainApplication.Companion.getMainContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View toastView = inflater.inflate(LayoutRes.toast_layout, null);
        ((TextView) toastView.findViewById(IdRes.toast_layout_text)).setText(msg);
        // Cancels the shared toast first, so repeated messages replace each other instead of
        // queueing.
        if (BaseScreen.toast != null) {
            BaseScreen.toast.cancel();
        }
        BaseScreen.toast = new Toast(context);
        BaseScreen.toast.setView(toastView);
        BaseScreen.toast.setDuration(Toast.LENGTH_LONG);
        BaseScreen.toast.show();
    }

    private void showPairAndCredit() {
        Fragment newfragment = new PaidAndCreditFragment();
        Bundle data = new Bundle();//create bundle instance
        // Passes the static balance as text, so before any load the fragment receives "-1.0".
        data.putString("balance", String.valueOf(balancePrice));
        newfragment.setArguments(data);
        // Added to the back stack so Back returns here; commitAllowingStateLoss lets the commit go
        // through even after the state has been saved.
        getSupportFragmentManager().beginTransaction().addToBackStack(PaidAndCreditFragment.Companion.getTAG()).replace(IdRes.fr_layout, newfragment).commitAllowingStateLoss();
    }

    public void onButtonClick(Object obj) {
        // A null argument is ignored; any other value starts the limit check and, on success,
        // shows the purchase list.
        if (obj != null) {
            progressBar.setVisibility(View.VISIBLE);
            checkPurchaseLimit(new CheckLimitCallback() {
                @Override
                public void finishedSuccessful() {
                    //if limit is ok, show the purchase list
                    getProgressBar(BuyCreditActivity.this).setVisibility(View.GONE);
                    showPurchaseListFor(BuyCreditActivity.this);
                }
            });
        }
    }

    private void showProgressBar() {
        // Acts only once views exist; it hides both lists and the info panel so only the spinner
        // is visible.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            iabInfoLayout.setVisibility(View.GONE);
            buyCreditListView.setVisibility(View.GONE);
            stripeCreditListView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the first purchase list and hides the info panel and spinner; the second list is left
     * as it is.
     */
    private void showPurchaseList() {
        if (iabInfoText == null || buyCreditListView == null) {
            return;
        }
        iabInfoLayout.setVisibility(View.GONE);
        buyCreditListView.setVisibility(View.VISIBLE);
        purchaseCreditText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Counterpart of showPurchaseList for the second list, hiding the first one.
     */
    private void showStripePurchaseList() {
        if (iabInfoText == null || stripeCreditListView == null) {
            return;
        }
        iabInfoLayout.setVisibility(View.GONE);
        buyCreditListView.setVisibility(View.GONE);
        stripeCreditListView.setVisibility(View.VISIBLE);
        purchaseCreditText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    private void showZangiRates(String language) {
        Intent intent = new Intent(this, RatesFragmentActivity.class);
        // NEW_TASK lets the rates screen start as its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Matches the transfer request from balanceTransferClickListener; only a RESULT_OK closes
        // this screen, a cancel leaves it open.
        if (requestCode == 20000) {
            if (resultCode == Activity.RESULT_OK) {
                finish();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The in-app billing setup runs only when store purchases are enabled, and any exception
        // from it is printed instead of crashing the start.
        if (Constants.IS_GOOG_PLAY_PURCHASE_ENABLED) {
            try {
                initIab();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * These static helpers let anonymous listeners and other code call this screen's private
     * methods on a given instance.
     */
    static void showInfoMessageFor(BuyCreditActivity buyCreditActivity, int message) {
        buyCreditActivity.showInfoMessage(message);
    }

    static void showPairAndCreditFor(BuyCreditActivity buyCreditActivity) {
        buyCreditActivity.showPairAndCredit();
    }

    static void showPurchaseListFor(BuyCreditActivity buyCreditActivity) {
        buyCreditActivity.showPurchaseList();
    }

    static void showZangiRatesFor(BuyCreditActivity buyCreditActivity, String language) {
        buyCreditActivity.showZangiRates(language);
    }

    static void showIabInfoFor(BuyCreditActivity buyCreditActivity, PurchRequestCase prc) {
        buyCreditActivity.showIabInfo(prc);
    }

    static String getTag() {
        return TAG;
    }

    /**
     * Returns -1 until a balance has been loaded by any instance.
     */
    static double getBalancePrice() {
        return balancePrice;
    }

    /**
     * Written from the balance worker thread and read on the main thread.
     */
    static void setBalancePrice(double balancePrices) {
        balancePrice = balancePrices;
    }

    static void showBalanceFor(BuyCreditActivity buyCreditActivity, TextView balanceCount, View balanceProgress) {
        buyCreditActivity.balanceShow(balanceCount, balanceProgress);
    }

    static TextView getBalanceCount(BuyCreditActivity buyCreditActivity) {
        return buyCreditActivity.balanceCount;
    }

    static ProgressBar getBalanceProgress(BuyCreditActivity buyCreditActivity) {
        return buyCreditActivity.balanceProgress;
    }

    static Handler getHandler(BuyCreditActivity buyCreditActivity) {
        return buyCreditActivity.handler;
    }

    static RelativeLayout getProgressBar(BuyCreditActivity buyCreditActivity) {
        return buyCreditActivity.progressBar;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cleared before teardown so getInstance stops returning this screen as it is destroyed.
        setInstance(null);
        super.onDestroy();
        // Drops the registration observer so events no longer reach a destroyed screen.
        removerObservers();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar Up arrow behaves like Back; super is still called for every item.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters the receiver made in the latest onResume; the two calls are paired so each
        // resume gets a new receiver.
        unregisterReceiver(getBalanceReceiver);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the balance on every resume, so returning from a purchase or transfer shows
        // the current value.
        balanceShow(balanceCount, balanceProgress);
        getBalanceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                // Any GET_BALANCE_REQUEST broadcast while the screen is resumed reloads the
                // balance into this screen's views.
                showBalanceFor(BuyCreditActivity.this, getBalanceCount(BuyCreditActivity.this), getBalanceProgress(BuyCreditActivity.this));

            }
        };
        // From API 33 a context-registered receiver must declare its export state;
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        if (android.os.Build.VERSION.SDK_INT >= 33) registerReceiver(getBalanceReceiver, new IntentFilter("com.vrmessaging.vrapp.GET_BALANCE_REQUEST"), Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(getBalanceReceiver, new IntentFilter("com.vrmessaging.vrapp.GET_BALANCE_REQUEST"));

    }

}
