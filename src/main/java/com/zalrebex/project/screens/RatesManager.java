/*
 * Lets the rates fragments switch screens, read and set the back flag, and reach the hosting
 * activity's country list view.
 */
package com.zalrebex.project.screens;

import android.widget.ListView;

import com.zalrebex.project.core.model.http.RatesListItem;

public interface RatesManager {

	public void show(RatesFragmentActivity.StackEnum screen, RatesListItem listItem, double currenciesRate);

	public boolean canGoBack();
	public void setCanGoBack(boolean canGoBack);

	public ListView getCountryListView();

}
