/*
 * Shows call rates per country for the stored currency code, converted by a rate the server
 * returns. When the view is created and a currency code is stored, downloadCountryList fetches the
 * rate response off the main thread. Its onPostExecute fills the local-country row, appends one
 * row per top destination and hands a full-country adapter to the manager's country list view.
 * Tapping the local row or a destination row asks the RatesManager to show the country info screen
 * with that item and the current rate. The back-press callback clears the search and the
 * destination rows, then downloads again. canGoBack stays false while a download is in flight.
 */
package com.zalrebex.project.screens.settings.more.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.adapter.CountryPricesListAdapter;
import com.zalrebex.project.adapter.RateCountryAdapter;
import com.zalrebex.project.core.model.http.RateCountry;
import com.zalrebex.project.core.model.http.RateResponse;
import com.zalrebex.project.core.model.http.RatesListItem;
import com.zalrebex.project.core.model.http.ServiceResult;
import com.zalrebex.project.core.services.impl.StorageService;
import com.zalrebex.project.core.services.impl.ZangiConfigurationService;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.interfaces.OnBackPress;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.screens.RatesFragmentActivity;
import com.zalrebex.project.screens.RatesManager;
import com.zalrebex.project.utils.AlertDialogUtils;
import com.zalrebex.project.utils.ProjectUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import resources.IdRes;
import resources.LayoutRes;
import resources.ResourceStrings;

public class RatesCountryListFragment extends BaseScreen {

    private static final String TAG = RatesCountryListFragment.class.getCanonicalName();

    private LinearLayout topDestinationLayout;

    private CountryPricesListAdapter countryPricesListAdapter;
    private RateCountryAdapter rateCountryAdapter;

    private TextView localCountryName;
    private TextView localLelinePrice;
    private TextView localMobilePrice;

    private ImageView localCountryFlag;
    /**
     * Starts as an empty item so the click check on the local row never meets null; each download
     * that returns a local rate replaces it.
     */
    private RatesListItem currentCountryItem = new RatesListItem();

    public String currenciesCode;
    /**
     * Stays 0.0 until a response carries a rate, and keeps the last parsed value when a later
     * response has none. Every shown price is the server price multiplied by this value.
     */
    double currenciesRate;

    /**
     * Read through backPressCallback. Set to false when a download starts and back to true only at
     * the end of an onPostExecute that ran while the fragment was added.
     */
    private boolean canGoBack = false;

    MenuItem searchItem;
    SearchView searchView;
    private RatesManager mScreenManager;

    private RelativeLayout ratesOurLayout;
    private LinearLayout layoutSearch;
    private View curentCountry;
    private View topDestination;
    private View horizontalLine;
    private View ratesYourLoaction;


    protected FrameLayout progressLayout;
    protected FrameLayout noRatesLayout;

    public RatesCountryListFragment() {
        super();
        setScreenId(TAG);
        setScreenType(SCREEN_TYPE.RATES_FRAGMENT);
    }

    /**
     * If a manager is already set, its back flag is turned off; otherwise the host activity
     * becomes the manager when it implements RatesManager. A manager must be present before any
     * click or completed download, because both call getScreenManager() without a null check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getScreenManager() != null) {
            getScreenManager().setCanGoBack(false);
        } else {
            Activity activity = getActivity();
            if (activity instanceof RatesManager) {
                setScreenManager((RatesManager) activity);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(LayoutRes.rates_fragment, container, false);
        layoutSearch = view.findViewById(IdRes.search_layout);
        ratesOurLayout = (RelativeLayout)view.findViewById(IdRes.rates_list_fragment);
        progressLayout = view.findViewById(IdRes.progress_bar_layout);
        noRatesLayout = view.findViewById(IdRes.no_rates_layout);
        noRatesLayout.setVisibility(View.GONE);
        topDestinationLayout = view.findViewById(IdRes.top_destination_layout);
        localCountryName = view.findViewById(IdRes.country_name);
        localLelinePrice = view.findViewById(IdRes.landline_price);
        localMobilePrice = view.findViewById(IdRes.mobile_price);
        localCountryFlag = view.findViewById(IdRes.flag_image_view);
        curentCountry = view.findViewById(IdRes.curent_country);
        topDestination = view.findViewById(IdRes.top_destination);
        horizontalLine = view.findViewById(IdRes.horizontal_line);
        ratesYourLoaction = view.findViewById(IdRes.rates_your_loaction);

        // An empty default means no code is stored. Then nothing is downloaded and the rate rows
        // stay hidden by hideView below.
        currenciesCode = StorageService.INSTANCE.getStringSetting(Constants.CURRENCY_CODE_VALUE, "");
        if(currenciesCode.length() > 0) {
            downloadCountryList(currenciesCode);
        }
        LinearLayout ratesLayout = (LinearLayout)view.findViewById(IdRes.rates_Layout);
        // Tapping the background of the rates layout closes the soft keyboard.
        ratesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyPad(ratesOurLayout);
            }
        });

      curentCountry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Until a download supplies a local rate, the item is the empty default with
                    // no description, so taps on the row do nothing.
                    if (currentCountryItem != null && currentCountryItem.getDescription()!=null) {
                        choosenCountryClickFunctional(currentCountryItem, currenciesCode);
                    }
                }
            });

        // Keeps every rate row hidden until onPostExecute calls showView with data.
        hideView();
        return view;
    }



    private void hideScreenComponents() {
        topDestination.setVisibility(View.GONE);
        horizontalLine.setVisibility(View.GONE);
        ratesYourLoaction.setVisibility(View.GONE);
        curentCountry.setVisibility(View.GONE);

    }

  private void showScreenComponents(){
      topDestination.setVisibility(View.VISIBLE);

  }

    public void layoutSearchVisible () {
        layoutSearch.setVisibility(View.VISIBLE);
    }

    public void layoutSearchGone() {
        layoutSearch.setVisibility(View.GONE);
    }

    public RatesManager getScreenManager() {
        return mScreenManager;
    }

    /**
     * Holds the rate from the last download, 0.0 before any download succeeded.
     */
    public double getCurrenciesRate() {
        return currenciesRate;
    }

    public void setScreenManager(RatesManager screenManager) {
        mScreenManager = screenManager;
    }

    /**
     * Resets the screen on back. The destination rows are removed before the new download because
     * onPostExecute only appends rows and never clears them; without this step each back press
     * would duplicate the list.
     */
    private OnBackPress backPressCallback = new OnBackPress() {
        @Override
        public void backPress() {
            getScreenManager().getCountryListView().setVisibility(View.GONE);
            if (searchView != null) {
                searchView.setQuery("", false);
                hideKeyPad(searchView);
            }
            topDestinationLayout.removeAllViewsInLayout();
            downloadCountryList(currenciesCode);
        }

        @Override
        public boolean canGoBack() {
            return canGoBack;
        }
    };

    public OnBackPress getBackPressCallback() {
        return backPressCallback;
    }

    public RateCountryAdapter getRateCountryAdapter() {
        return rateCountryAdapter;
    }

    /**
     * Replaces the callback that getBackPressCallback returns, so a caller can swap in its own
     * back handling.
     */
    public void setBackPressListener(OnBackPress callback) {
        backPressCallback = callback;
    }

    /**
     * Builds one destination row from already-unwrapped prices. For example, landline "0.05" with
     * a rate of 400 gives 20.00, and mobile 0.1 gives 40.00. A null landline shows 0.00 here, not
     * the "-" used in the local row. The row is inflated through getActivity(), which is why the
     * caller checks for an activity first.
     */
    private View createLayoutForTopDestination(final String countyCode, final String countryNames, final String landlinePrice, final double mobilePrice, final String currencyCode, final RatesListItem topCountry) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View convertView = inflater.inflate(LayoutRes.top_destination_view, null);

        TextView countryName = convertView.findViewById(IdRes.country_name);
        TextView landLine = convertView.findViewById(IdRes.landline_price);
        TextView mobilePrices = convertView.findViewById(IdRes.mobile_price);
        ImageView flagImage = convertView.findViewById(IdRes.flag_image_view);

        Bitmap flagimg = ProjectUtils.getFlagFromAssets(countyCode);
        countryName.setText(countryNames);

        double landlinePrice1;
        if (landlinePrice != null) {
            landlinePrice1 = Double.parseDouble(landlinePrice) * currenciesRate;
        } else {
            landlinePrice1 = 0;
        }
        String formattedLandlinePrice1 = String.format(Locale.getDefault(), "%.2f", landlinePrice1);
        double mobilePrice1 = mobilePrice * currenciesRate;
        String formattedMobilePrice1 = String.format(Locale.getDefault(), "%.2f", mobilePrice1);
        landLine.setText(formattedLandlinePrice1 + " " + currencyCode + getResources().getString(ResourceStrings.value_minute));
        mobilePrices.setText(formattedMobilePrice1 + " " + currencyCode + getResources().getString(ResourceStrings.value_minute));
        flagImage.setImageBitmap(flagimg);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click passes the item this row was built from, so each row opens its own
                // country.
                choosenCountryClickFunctional(topCountry,currencyCode);
            }
        });
        return convertView;
    }

    private void choosenCountryClickFunctional(RatesListItem itemCode, String currencyCode) {
       // Sends the fragment's current rate along with the item, so the info screen prices match
       // this list.
       getScreenManager().show(RatesFragmentActivity.StackEnum.COUNTRY_INFO, itemCode, currenciesRate);

    }

    /**
     * Runs the request on the application's request executor rather than the default serial
     * AsyncTask executor.
     */
    private void downloadCountryList(final String currencyCode) {
        canGoBack = false;
        new AsyncTask<Void, Void, ServiceResult<RateResponse>>() {

            @SuppressLint("StaticFieldLeak")
            @Override
            protected ServiceResult<RateResponse> doInBackground(Void... params) {
                // The client country defaults to an empty string when the configuration has no
                // value.
                String clientCountry = ZangiConfigurationService.INSTANCE.getString("IDENTITY_COUNTRY_ISO.com.beint.zangi.core.c.b", "");
                ServiceResult<RateResponse> rateResponseServiceResult = null;
                try {
                    rateResponseServiceResult = ZangiHTTPServices.getInstance().getCountrysList(currencyCode, clientCountry, false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return rateResponseServiceResult;
            }

            @Override
            protected void onPostExecute(ServiceResult<RateResponse> rateResponseServiceResult) {
                super.onPostExecute(rateResponseServiceResult);
                // When the fragment has been detached in the meantime, nothing is touched.
                // canGoBack then stays false.
                if (!isAdded())
                    return;

               // Besides showing the rows, this hides the progress layout.
               showView();

                List<RateCountry> countryList = new ArrayList<>();
                List<RatesListItem> mRateList = new ArrayList<>();
                showScreenComponents();
                if (rateResponseServiceResult != null) {
                    RateResponse rateResponse = rateResponseServiceResult.getBody();
                    if (rateResponse != null) {
                        if (rateResponse.getCurrenciesRate() != null) {
                            // The rate is parsed before any price is formatted, so every row built
                            // below uses this response's rate.
                            currenciesRate = Double.parseDouble(rateResponse.getCurrenciesRate());
                        }
                        RatesListItem localRate = rateResponse.getLocalRate();
                        countryList = rateResponse.getCountryList();
                        mRateList = rateResponse.getTopRateList();
                        // A new adapter is created on every download and replaces the one on the
                        // manager's list view; getRateCountryAdapter returns this latest one.
                        rateCountryAdapter = new RateCountryAdapter(countryList, MainApplication.Companion.getMainContext());
                        getScreenManager().getCountryListView().setAdapter(rateCountryAdapter);
                        if (localRate != null) {
                            currentCountryItem = localRate;
                            Bitmap flagimg = ProjectUtils.getFlagFromAssets(localRate.getCode());
                            // Shows "-" for a missing price. Otherwise the price is formatted with
                            // two decimals in the default locale. For example, mobile 0.12 at rate
                            // 1.0 shows as "0.12", or "0,12" in a locale that uses a decimal
                            // comma.
                            String formattedLandlinePrice = "-";
                            if (localRate.getLandline() != null) {
                                double landlinePrice1 = Double.parseDouble(localRate.getLandline()) * currenciesRate;
                                formattedLandlinePrice = String.format(Locale.getDefault(), "%.2f", landlinePrice1);
                            }

                            String formattedMobilePrice = "-";
                            if (localRate.getMobile() != null) {
                                double mobilePrice = localRate.getMobile() * currenciesRate;
                                formattedMobilePrice = String.format(Locale.getDefault(), "%.2f", mobilePrice);
                            }
                            localLelinePrice.setText(formattedLandlinePrice + " " + currencyCode + getResources().getString(ResourceStrings.value_minute));
                            localMobilePrice.setText(formattedMobilePrice + " " + currencyCode + getResources().getString(ResourceStrings.value_minute));
                            localCountryName.setText(localRate.getDescription());
                            localCountryFlag.setImageBitmap(flagimg);
                        }

                        // Rows are appended in the order of the response's top list. A missing
                        // mobile price is passed on as 0.
                        for (RatesListItem topItem: mRateList) {
                            String code = topItem.getCode();
                            // Skipped when the activity is gone, since building a row needs the
                            // activity's inflater.
                            if (getActivity() != null) {
                                View views = createLayoutForTopDestination(code, topItem.getDescription(), topItem.getLandline(), topItem.getMobile() != null ? topItem.getMobile() : 0, currencyCode, topItem);
                                topDestinationLayout.addView(views);


                            }
                        }
                    } else {
                        if (getActivity() != null) {
                            // Reached when there is no result or no body. The dialog's button
                            // closes the whole activity.
                            openDialog(getActivity());
                        }
                    }
                } else {
                    if (getActivity() != null) {
                        openDialog(getActivity());
                    }
                }
                canGoBack = true;
            }
        }.executeOnExecutor(MainApplication.Companion.getRequestServiceExecutor());
    }

    /**
     * The button listener both dismisses the dialog and finishes the activity that was passed in.
     * Nothing is shown when that activity is null.
     */
    private void openDialog(final Activity activity) {
        DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                activity.finish();
            }

        };
        if (activity != null) {
            AlertDialogUtils.showAlertWithMessage(activity, ResourceStrings.titel_zangi, ResourceStrings.not_upload_rates, ResourceStrings.ok, cancelClickListener, false);
        }
    }

    /**
     * Hides the local row and the destination section. The progress layout is left as it is, so it
     * stays visible while the first download runs.
     */
    public void hideView(){
        topDestinationLayout.setVisibility(View.GONE);
        localCountryName.setVisibility(View.GONE);
        localLelinePrice.setVisibility(View.GONE);
        localMobilePrice.setVisibility(View.GONE);
        localCountryFlag.setVisibility(View.GONE);
        curentCountry.setVisibility(View.GONE);
        topDestination.setVisibility(View.GONE);
        horizontalLine.setVisibility(View.GONE);
        ratesYourLoaction.setVisibility(View.GONE);

    }

    /**
     * Shows the same views that hideView hides, and also removes the progress layout.
     */
    public void showView(){
        topDestinationLayout.setVisibility(View.VISIBLE);
        localCountryName.setVisibility(View.VISIBLE);
        localLelinePrice.setVisibility(View.VISIBLE);
        localMobilePrice.setVisibility(View.VISIBLE);
        localCountryFlag.setVisibility(View.VISIBLE);
        curentCountry.setVisibility(View.VISIBLE);
        topDestination.setVisibility(View.VISIBLE);
        horizontalLine.setVisibility(View.VISIBLE);
        ratesYourLoaction.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);

    }

}
