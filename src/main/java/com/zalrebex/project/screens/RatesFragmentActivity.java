/*
 * Hosts a rates screen that swaps a country list fragment and a country info fragment in one
 * container, and filters the list from a toolbar search box. Tapping a row in countryListView
 * copies the adapter's RateCountry into a RatesListItem and opens the info fragment with the list
 * fragment's currency rate. Each change to the query goes through searchFunctional, which toggles
 * layouts and filters the adapter. The back key and home button use two flags: backInSearchMode,
 * set by any query change, and canGoBack, which only setCanGoBack changes; the fragments receive
 * this activity as their RatesManager through setScreenManager.
 */
package com.zalrebex.project.screens;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.zalrebex.project.adapter.RateCountryAdapter;
import com.zalrebex.project.core.model.http.RateCountry;
import com.zalrebex.project.core.model.http.RatesListItem;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.interfaces.OnBackPress;
import com.zalrebex.project.screens.settings.more.settings.RatesCountryInfoFragment;
import com.zalrebex.project.screens.settings.more.settings.RatesCountryListFragment;
import com.zalrebex.project.screens.sms.AppModeNotifierActivity;

import compat.SearchIds;

import res.ColorResources;
import res.IdRes;
import res.LayoutRes;
import res.MenuRes;
import res.ResourceStrings;

public class RatesFragmentActivity extends AppModeNotifierActivity implements RatesManager {

	/**
	 * Used as the fragment tag for both fragment kinds, so the container's current fragment always
	 * carries this same tag.
	 */
	private String TAG = RatesFragmentActivity.class.getCanonicalName();

    public ListView countryListView;
	private SearchView searchView;
	private MenuItem searchItem;

    Activity mActivity;

	private RatesCountryListFragment ratesCountryListFragment;
	private RatesCountryInfoFragment ratesCountryInfoFragment;

	OnBackPress onBackPress;

	/**
	 * When true, back and home return to the country list; when false they finish the activity.
	 */
	private boolean canGoBack;
	private String currencyCode;
	/**
	 * Taken lazily from the list fragment and refreshed on every query change, since
	 * show(COUNTRY_LIST) can replace that fragment.
	 */
	private RateCountryAdapter rateCountryAdapter;
	/**
	 * Length of the previous query, used to tell typing (longer text) from deleting or replacing
	 * (same or shorter).
	 */
	private int stringLenght;
	private RatesListItem selectedItem;
	/**
	 * Set by any query change; the next back key press only hides the keyboard and clears it.
	 */
	private boolean backInSearchMode;

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mActivity = this;
		setContentView(LayoutRes.rates_activity);
		// Not every layout variant has a toolbar shadow, so it is hidden only when present.
		View toolbarShadow = findViewById(IdRes.toolbar_shadow);
        if(toolbarShadow != null) {
            toolbarShadow.setVisibility(View.GONE);
        }
		setSupportActionBar((Toolbar) findViewById(IdRes.toolbar));
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setTitle(ResourceStrings.rates_title);
        countryListView = (ListView) findViewById(IdRes.country_list_view);
		countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The adapter is filled in on the first query, so a tap before any search fetches
                // it here; ratesCountryListFragment is already set because onCreate calls
                // show(COUNTRY_LIST).
                if (rateCountryAdapter == null) {
                    rateCountryAdapter = ratesCountryListFragment.getRateCountryAdapter();
                }
                if (rateCountryAdapter != null) {
                    RateCountry item = rateCountryAdapter.getItem(i);
                    RatesListItem ratesListItem = new RatesListItem();
                    ratesListItem.setLandline(item.getLandline());
                    ratesListItem.setMobile(item.getMobile());
                    ratesListItem.setDescription(item.getCountryName());
                    ratesListItem.setPrices(null);
                    ratesListItem.setPhoneCode(item.getPhoneCode());
                    ratesListItem.setCode(item.getCountryCode());

                    // Stays 0 when no list fragment exists, so the info fragment then gets a zero
                    // rate.
                    double ratesRate = 0;
                    if (ratesCountryListFragment != null) {
                        ratesRate = ratesCountryListFragment.getCurrenciesRate();
                    }

                    show(StackEnum.COUNTRY_INFO, ratesListItem, ratesRate);
                }
                // Collapses the search box after a pick so the toolbar returns to its normal state
                // on the info screen.
                if (isSearchViewExpanded())

                    collapseSearchView();
            }

        });
		// Starts on the country list, which also sets ratesCountryListFragment before any click or
		// query can use it.
		show(StackEnum.COUNTRY_LIST, null, 0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(MenuRes.multyselect_list_menu, menu);
        // Used at the end of this method to attach this activity's searchable configuration to the
        // SearchView.
        SearchManager searchManager = (SearchManager) mActivity.getSystemService(Context.SEARCH_SERVICE);
		searchItem = menu.findItem(IdRes.search);
		searchView = (SearchView) searchItem.getActionView();
		// Integer.MAX_VALUE lets the expanded search field take the whole toolbar width.
		searchView.setMaxWidth(Integer.MAX_VALUE);
		SearchView.SearchAutoComplete autoCompleteTextView = (SearchView.SearchAutoComplete) searchView.findViewById(SearchIds.search_src_text);
		LinearLayout layout = (LinearLayout)searchView.findViewById(SearchIds.search_edit_frame);
		// Drops the edit frame's left and right margins and gives the text box the same params;
		// without the frame the text box keeps its own params and only loses horizontal padding.
		if (layout != null) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layout.getLayoutParams();
			lp.setMargins(0, lp.topMargin, 0, lp.bottomMargin);
			autoCompleteTextView.setLayoutParams(lp);
		}
		autoCompleteTextView.setPadding(0, autoCompleteTextView.getPaddingTop(), 0, autoCompleteTextView.getPaddingBottom());
		autoCompleteTextView.setTextColor(getResources().getColor(ColorResources.color_white));
		autoCompleteTextView.setHintTextColor(getResources().getColor(ColorResources.color_white_trans_9));
		autoCompleteTextView.setHint(ResourceStrings.search);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String s) {
				// Returning false leaves a submit to the SearchView's default handling.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String s) {
				// Every change, including clearing to an empty string, goes through
				// searchFunctional.
				searchFunctional(s);
				return false;
			}
		});
		searchView.setSearchableInfo(searchManager.getSearchableInfo(mActivity.getComponentName()));
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * searchItem is null until the options menu is created, so both helpers return false before
	 * then.
	 */
	public boolean isSearchViewExpanded() {
		if (searchItem != null) {
			return MenuItemCompat.isActionViewExpanded(searchItem);
		}
		return false;
	}

	public boolean collapseSearchView() {
		if (searchItem != null) {
			return MenuItemCompat.collapseActionView(searchItem);
		}
		return false;
	}

	/**
	 * Non-empty text shows the list view and the list fragment's search layout and hides the info
	 * fragment's main layout; empty text reverses that. The text is then filtered after removing
	 * "+" and rewriting a leading "0": "+044" becomes "044", then getZipCode("0") followed by
	 * "44".
	 */
	private void searchFunctional(String text){
		backInSearchMode = true;
		rateCountryAdapter = ratesCountryListFragment.getRateCountryAdapter();
		if (text.length() > 0) {
			countryListView.setVisibility(View.VISIBLE);
			ratesCountryListFragment.layoutSearchVisible();
			if(ratesCountryInfoFragment != null) {
				ratesCountryInfoFragment.layoutMainGone();
			}
		} else {
			countryListView.setVisibility(View.GONE);
			ratesCountryListFragment.layoutSearchGone();
			if(ratesCountryInfoFragment != null) {
				ratesCountryInfoFragment.layoutMainVisible();
			}
		}
		// While the query grows, filtering runs only if the adapter holds more than one row, so
		// once typing narrows it to one row, longer input leaves it as is; a deletion always
		// refilters, e.g. "491" back to "49".
		if (stringLenght < text.length()) {
			stringLenght = text.length();
			if (rateCountryAdapter != null && rateCountryAdapter.getCount() > 1) {
				text = text.replace("+", "");
				if (text.startsWith("0")) {
					// Only the leading "0" (trunk prefix) becomes the user's country code.
					text = ZangiEngineUtils.getZipCode("0") + text.substring(1);
				}
				rateCountryAdapter.getFilter().filter(text);
			}
		} else {
			stringLenght = text.length();
			text = text.replace("+", "");
			if (text.startsWith("0")) {
				text = ZangiEngineUtils.getZipCode("0") + text.substring(1);
			}
			if(rateCountryAdapter != null && text != null) {
				rateCountryAdapter.getFilter().filter(text);
			}
		}
	}

	public boolean canGoBack() {
		return canGoBack;
	}

	public void setCanGoBack(boolean canGoBack) {
		this.canGoBack = canGoBack;
	}

	/**
	 * Each call builds a new fragment and replaces the container's content without adding to the
	 * back stack, so returning to the list is done by hand in processKeyDown and
	 * onOptionsItemSelected. The fields keep the latest instance of each kind, so
	 * ratesCountryInfoFragment stays set after the list is shown again.
	 */
	@Override
	public void show(StackEnum screen, RatesListItem listItem, double ratesRate) {
		switch (screen) {
		case COUNTRY_LIST:
			ratesCountryListFragment = new RatesCountryListFragment();
			ratesCountryListFragment.setScreenManager(this);
			getSupportFragmentManager().beginTransaction().replace(IdRes.rates_fragment_contanier, ratesCountryListFragment, TAG).commit();
			break;
		case COUNTRY_INFO:
			ratesCountryInfoFragment = new RatesCountryInfoFragment();
			ratesCountryInfoFragment.setTopCountry(listItem);
			ratesCountryInfoFragment.setCurrenciesRate(ratesRate);
			ratesCountryInfoFragment.setScreenManager(this);
			getSupportFragmentManager().beginTransaction().replace(IdRes.rates_fragment_contanier, ratesCountryInfoFragment, TAG).commit();
			break;

		default:
			break;
		}
	}

	/**
	 * The back key is consumed in every case and all other keys return false. While
	 * backInSearchMode is set, a press only hides the keyboard, without collapsing the search box
	 * or changing screens.
	 */
	@Override
	public boolean processKeyDown(final int keyCode, KeyEvent event){
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (backInSearchMode) {
				InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				// The list view supplies the window token for hiding the keyboard; with no list
				// view the keyboard is left as is.
				if (getCountryListView() != null) {
					imm.hideSoftInputFromWindow(getCountryListView().getWindowToken(), 0);
				}
				backInSearchMode = false;
			} else if (canGoBack) {
				show(StackEnum.COUNTRY_LIST, null, 0);
			} else {
                finish();
            }
			return true;
		}
		else
			return false;
	}

	public ListView getCountryListView() {
		return countryListView;
	}

	public enum StackEnum {

		COUNTRY_LIST, COUNTRY_INFO;

	}

	/**
	 * Unlike the back key, home ignores backInSearchMode: it hides the keyboard and shows the list
	 * when canGoBack is set, otherwise finishes; the result of super is returned in either case.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				if (canGoBack()) {
					InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (getCountryListView() != null) {
						imm.hideSoftInputFromWindow(getCountryListView().getWindowToken(), 0);
					}

					show(StackEnum.COUNTRY_LIST, null, 0);
				} else
					finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
}
