package com.zalrebex.project.screens.register

import android.os.AsyncTask
import android.text.Editable
import com.zalrebex.project.core.model.country.Country
import com.zalrebex.project.core.services.impl.CommonStorageServiceImpl
import com.zalrebex.project.core.utils.ZangiStringUtils
import java.lang.ref.WeakReference

/** Finds the country of a typed dial code and shows it on the number screen without touching the code. */
class SearchCountryTask(fragment: EnterUserIDFragment) : AsyncTask<Editable, Void, Country?>() {
    private val fragmentRef = WeakReference(fragment)

    override fun doInBackground(vararg params: Editable): Country? {
        val code = ZangiStringUtils.parseInt(params[0].toString(), -1)
        return if (code == -1) null else CommonStorageServiceImpl.getCountriesByCode(code).firstOrNull()
    }

    override fun onPostExecute(country: Country?) {
        fragmentRef.get()?.setCountry(country, true)
    }
}
