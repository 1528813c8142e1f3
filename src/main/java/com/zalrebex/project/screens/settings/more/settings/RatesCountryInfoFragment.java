/*
 * Shows one country's call rates: its name, flag, dialling code, landline and mobile per-minute
 * prices scaled by a currency rate, and a searchable list of detailed prices. The owner must call
 * setTopCountry and setCurrenciesRate before the view is created, because onCreateView reads both
 * to fill the screen. When the country item already carries prices, the list adapter is built at
 * once. Otherwise they are fetched in the background while a progress overlay shows and the search
 * field is disabled. Text typed into the search field, with any "+" removed, filters the adapter.
 */
package com.zalrebex.project.screens.settings.more.settings;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.adapter.CountryPricesListAdapter;
import com.zalrebex.project.core.model.country.CountryCodes;
import com.zalrebex.project.core.model.http.RatesListItem;
import com.zalrebex.project.core.model.http.ServiceResult;
import com.zalrebex.project.core.services.impl.StorageService;
import com.zalrebex.project.core.services.impl.ZangiConfigurationService;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.screens.RatesManager;
import com.zalrebex.project.utils.ProjectUtils;

import java.io.IOException;
import java.util.Locale;

import res.IdRes;
import res.LayoutRes;
import res.ResourceStrings;

public class RatesCountryInfoFragment extends BaseScreen {
    private static final String TAG = RatesCountryInfoFragment.class.getCanonicalName();
    private RatesManager mScreenManager;
    private EditText choosenCountrySearchPlace;
    /**
     * Multiplier applied to every displayed price. It stays 0.0 if setCurrenciesRate is never
     * called, which makes every price read as zero.
     */
    private double currenciesRate;

    private RatesListItem topCountry;
    private String currencyCode;
    /**
     * Length of the search text at the previous change. With an adapter present, both branches of
     * onTextChanged refilter on every edit, whether the text grew or shrank.
     */
    private int priceStringLenght;
    private TextView choosenCountryName;
    private TextView choosenCountryLandLinePrice;
    private TextView choosenCountryMobilePrice;
    private ImageView choosenCountryFlag;
    private ListView choosenCountryInfoList;
    private TextView choosenCountryGeoCode;
    private CountryPricesListAdapter countryPricesListAdapter;
    private FrameLayout progressLayout;
    private LinearLayout layoutMain;

    public RatesCountryInfoFragment() {
        setScreenId(TAG);
        setScreenType(SCREEN_TYPE.RATES_FRAGMENT);
        // Read only once, when the screen is constructed, so a currency change saved later is not
        // seen by this instance.
        currencyCode = StorageService.INSTANCE.getStringSetting(Constants.CURRENCY_CODE_VALUE, "");
    }

    public void setScreenManager(RatesManager manager) {
        mScreenManager = manager;
    }

    public RatesManager getScreenManager() {
        return mScreenManager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getScreenManager() != null) {
            // Guarded because the manager is injected through a setter and may not be set yet.
            getScreenManager().setCanGoBack(true);
        }
    }

    public void setTopCountry(RatesListItem topCountry) {
        this.topCountry = topCountry;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutRes.rate_country_info, container, false);
        progressLayout = (FrameLayout) v.findViewById(IdRes.progress_bar_layout);
        choosenCountryName = (TextView) v.findViewById(IdRes.choose_country_name);
        choosenCountryFlag = (ImageView) v.findViewById(IdRes.choose_country_flag_image_view);

        choosenCountryLandLinePrice = (TextView) v.findViewById(IdRes.choose_country_landline_price);
        choosenCountryMobilePrice = (TextView) v.findViewById(IdRes.choose_country_mobile_price);
        choosenCountrySearchPlace = (EditText) v.findViewById(IdRes.number_search_et);
        choosenCountryGeoCode = (TextView) v.findViewById(IdRes.geo_code_text);
        choosenCountryInfoList = (ListView) v.findViewById(IdRes.choosen_country_number_info);
        choosenCountrySearchPlace.addTextChangedListener(priceSearchTextChangeListener);
        layoutMain = (LinearLayout) v.findViewById(IdRes.rates_info_our_layout);
        layoutMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the background hides the keyboard opened by the search field.
                hideKeyPadBoll(choosenCountrySearchPlace);
            }
        });

        choosenCountryInfoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Tapping a price row also dismisses the keyboard. The row itself triggers
                    // nothing else.
                    hideKeyPadBoll(choosenCountrySearchPlace);
            }
        });

        // Nothing is filled in if setTopCountry was not called; the inflated view is still
        // returned.
        setChoosenCountryInformation(topCountry, currencyCode, progressLayout);
        return v;
    }


    private TextWatcher priceSearchTextChangeListener = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            String priceNumber = choosenCountrySearchPlace.getText().toString();
            if(priceStringLenght < priceNumber.length()) {
                priceStringLenght = priceNumber.length();
                if(countryPricesListAdapter != null) {
                    // The "+" is stripped so that typing "+374" filters the list by "374".
                    priceNumber = priceNumber.replace("+", "");
                    countryPricesListAdapter.getFilter().filter(priceNumber);
                }
            } else if (countryPricesListAdapter != null) {
                priceStringLenght = priceNumber.length();
                priceNumber = priceNumber.replace("+", "");
                countryPricesListAdapter.getFilter().filter(priceNumber);
            }


        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void afterTextChanged(Editable s) {
        }
    };


    public void setCurrenciesRate(double rate) {
        this.currenciesRate = rate;
    }




    /**
     * Null checks in both visibility toggles let them be called before onCreateView has run.
     */
    public void layoutMainGone() {
        if (layoutMain != null) {
            layoutMain.setVisibility(View.GONE);
        }
    }

    public void layoutMainVisible() {
        if (layoutMain != null) {
            layoutMain.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns early, leaving the labels unfilled, when the item or its description is null.
     * Landline and mobile fall back to "-" when absent. For example, a landline of "0.02" at rate
     * 400 gives 8.0, shown as "8.0000" (or "8,0000" in a comma locale). The landline is held as a
     * string and parsed, so non-numeric text throws NumberFormatException, while the mobile price
     * is already numeric.
     */
    private void setChoosenCountryInformation(RatesListItem coutry, final String currencyCode, final FrameLayout progressLayout) {
        if (coutry == null) {
            return;
        }
        String geoCode;
        String countryName;
        String landLinePrice = "-";
        String mobilePrice = "-";
        if ((countryName = coutry.getDescription()) == null) {
            return;
        }

        // Prices present: hide the overlay and enable search now. No fetch is needed.
        if (coutry.getPrices() != null && coutry.getPrices().size() > 0) {
            progressLayout.setVisibility(View.GONE);
            choosenCountrySearchPlace.setEnabled(true);
            countryPricesListAdapter = new CountryPricesListAdapter(coutry.getPrices(), MainApplication.Companion.getMainContext(), currenciesRate, currencyCode);
            choosenCountryInfoList.setAdapter(countryPricesListAdapter);
        } else {
            // The fetch runs asynchronously, so the labels below are filled before the price list
            // arrives.
            downloadCountryInfoList(currencyCode, coutry.getCode(), progressLayout);
        }
        choosenCountryName.setText(countryName);


        if (coutry.getLandline() != null) {
            double priceDouble = Double.parseDouble(coutry.getLandline()) * currenciesRate;
            landLinePrice = String.format(Locale.getDefault(), "%.4f", priceDouble);
        }
        if (coutry.getMobile() != null) {
            double priceDouble = coutry.getMobile() * currenciesRate;
            mobilePrice = String.format(Locale.getDefault(), "%.4f", priceDouble);
        }

        // The dialling code is shown with a leading "+", formatted by ProjectUtils for the locale.
        geoCode = "+" + ProjectUtils.localeFormatNumber(coutry.getPhoneCode());
        choosenCountryLandLinePrice.setText(landLinePrice + " " + currencyCode + getResources().getString(ResourceStrings.value_minute));
        choosenCountryMobilePrice.setText(mobilePrice + " " + currencyCode + getResources().getString(ResourceStrings.value_minute));
        choosenCountryGeoCode.setText(geoCode);
        // Stores the chosen country's phone code in the configuration service under this fixed
        // key.
        ZangiConfigurationService.INSTANCE.putString("CHOOSEN_COUNRTY_ZIP_CODEcom.beint.zangi.core.c.b", coutry.getPhoneCode());
        // The flag is looked up through the country-code table keyed by the description text, so
        // it depends on that name matching a table entry.
        Bitmap bm = ProjectUtils.getFlagFromAssets(CountryCodes.getInstance().getCode(countryName));
        choosenCountryFlag.setImageBitmap(bm);

    }

    /**
     * Shows the progress overlay and disables searching so no filter is typed while no adapter
     * exists. The fetched item contributes only its price list; the labels keep the values from
     * the top country.
     */
    private void downloadCountryInfoList(final String currencyCode, final String zipCode, final FrameLayout progressLayout) {
        progressLayout.setVisibility(View.VISIBLE);
        choosenCountrySearchPlace.setEnabled(false);
        AsyncTask<Void, Void, ServiceResult<RatesListItem>> asyncTask = new AsyncTask<Void, Void, ServiceResult<RatesListItem>>() {

            @Override
            protected ServiceResult<RatesListItem> doInBackground(Void... params) {
                ServiceResult<RatesListItem> chooseCountryInfo = null;
                try {
                    // An IOException is printed and leaves the result null, which onPostExecute
                    // treats as no data.
                    chooseCountryInfo = ZangiHTTPServices.getInstance().getChooseCountryInfo(currencyCode, zipCode, false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return chooseCountryInfo;
            }


            @Override
            protected void onPostExecute(ServiceResult<RatesListItem> result) {
                super.onPostExecute(result);
                // The overlay is hidden and search re-enabled whether or not the fetch succeeded.
                // On failure the list simply stays empty.
                progressLayout.setVisibility(View.GONE);
                choosenCountrySearchPlace.setEnabled(true);
                if (result != null && result.getBody() != null) {
                    // currenciesRate is read here on the main thread when the result arrives, not
                    // when the fetch starts.
                    countryPricesListAdapter = new CountryPricesListAdapter(result.getBody().getPrices(), MainApplication.Companion.getMainContext(), currenciesRate, currencyCode);
                    choosenCountryInfoList.setAdapter(countryPricesListAdapter);
                }
            }
        };

        // Runs on the application's request executor instead of AsyncTask's default serial
        // executor.
        asyncTask.executeOnExecutor(MainApplication.Companion.getRequestServiceExecutor());
    }
}
