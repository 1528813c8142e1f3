package com.zalrebex.project

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.webkit.WebView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.http.RateCountry
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.screens.RatesFragmentActivity
import com.zalrebex.project.screens.stikers.StickersTabActivity
import com.zalrebex.project.billing.BillingStandIn
import com.zalrebex.project.core.dataBase.ZNotification
import com.zalrebex.project.core.dataaccess.dao.ConversationDao
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.screens.settings.premium.GiftPremiumSubscriptionFragment
import com.zalrebex.project.screens.settings.premium.ZGiftPremiumManager
import org.robolectric.shadows.ShadowToast
import com.zalrebex.project.screens.settings.more.settings.RatesCountryInfoFragment
import com.zalrebex.project.screens.settings.more.settings.RatesCountryListFragment
import com.zalrebex.project.screens.settings.transfer.BalanceTransferActivity
import com.zalrebex.project.screens.sms.ForwardMessageActivity
import com.zalrebex.project.screens.sms.ForwardMessageAndBalanceTransferFragment
import com.zalrebex.project.managers.LoginManager
import com.zalrebex.project.server.ApiServer
import com.zalrebex.project.server.MessagingServer
import com.zalrebex.project.server.RateTable
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.VRappPaymentActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CreditTest {

    @Before
    fun signIn() {
        System.setProperty("app.server.url", ApiServer.start())
        RateTable.reset()
        AlertDialogUtils.dismissCurrentDialog()
        ApiServer.addUser("15551234567", "secret1")
        ApiServer.addUser("15557654321", "secret2")
        signInAs("15551234567", "secret1")
        ZangiConfigurationService.putString("IDENTITY_COUNTRY_ISO.com.beint.zangi.core.c.b", "AM", true)
        ZangiConfigurationService.putString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "374", true)
    }

    @After
    fun stopServer() {
        ApiServer.stop()
        System.clearProperty("app.server.url")
    }


    @Test
    fun buyCreditShowsTheServersBalanceAndTheLimitPanel() {
        ApiServer.setBalance("15551234567", 12.5)
        val screen = Robolectric.buildActivity(BuyCreditActivity::class.java).setup().get()
        val balance = screen.findViewById<TextView>(R.id.balance)
        waitUntil { balance.text.isNotEmpty() }
        assertTrue(balance.text.toString(), balance.text.contains("12.50") && balance.text.contains("USD"))

        ApiServer.setPurchaseLimitReached("15551234567", true)
        screen.onButtonClick(Any())
        val info = screen.findViewById<TextView>(R.id.iab_info_text)
        waitUntil { info.text.isNotEmpty() }
        assertEquals(screen.getString(R.string.credit_limit_text), info.text.toString())
    }

    @Test
    fun ratesListSearchAndACountrysPrefixes() {
        StorageService.setSettings(Constants.CURRENCY_CODE_VALUE, "AMD")
        val activity = Robolectric.buildActivity(RatesFragmentActivity::class.java).setup().get()
        val list = activity.supportFragmentManager.findFragmentById(R.id.rates_fragment_contanier) as RatesCountryListFragment
        waitUntil { list.requireView().findViewById<View>(R.id.progress_bar_layout).visibility == View.GONE }
        assertEquals("31.20 AMD/min", list.requireView().findViewById<TextView>(R.id.landline_price).text.toString())
        assertEquals(4, list.requireView().findViewById<LinearLayout>(R.id.top_destination_layout).childCount)

        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        waitUntil { toolbar.menu.findItem(R.id.search) != null }
        val search = toolbar.menu.findItem(R.id.search).apply { expandActionView() }.actionView as SearchView
        val countries = activity.findViewById<ListView>(R.id.country_list_view)
        search.setQuery("0105", false)
        waitUntil { countries.adapter != null && countries.adapter.count == 1 }
        assertEquals("AM", (countries.adapter.getItem(0) as RateCountry).countryCode)
        search.setQuery("+44", false)
        waitUntil { countries.adapter.count == 1 && (countries.adapter.getItem(0) as RateCountry).countryCode == "GB" }
        shadowOf(countries).performItemClick(0)
        shadowOf(Looper.getMainLooper()).idle()

        val info = (activity.supportFragmentManager.findFragmentById(R.id.rates_fragment_contanier) as RatesCountryInfoFragment).requireView()
        val prefixes = info.findViewById<ListView>(R.id.choosen_country_number_info)
        waitUntil { prefixes.adapter != null }
        assertEquals("7.8000 AMD/min", info.findViewById<TextView>(R.id.choose_country_landline_price).text.toString())
        assertEquals(3, prefixes.adapter.count)
        info.findViewById<EditText>(R.id.number_search_et).setText("7911")
        waitUntil { prefixes.adapter.count == 1 }
    }

    @Test
    fun ratesWithoutTheUsersCurrencyCloseTheScreen() {
        StorageService.setSettings(Constants.CURRENCY_CODE_VALUE, "XYZ")
        val activity = Robolectric.buildActivity(RatesFragmentActivity::class.java).setup().get()
        waitUntil { AlertDialogUtils.getCurrentDialog()?.isShowing == true }
        AlertDialogUtils.getCurrentDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    private fun find(view: View, match: (View) -> Boolean): View? = when {
        match(view) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), match) }
        else -> null
    }

    @Test
    fun confirmedTransferMovesBalanceOnTheServer() {
        ApiServer.setBalance("15551234567", 5.0)
        val intent = Intent().putExtra("balanceForTransfer", "2").putExtra("currencyCode", "USD")
            .putExtra("TYP", ForwardMessageAndBalanceTransferFragment.ObjType.TRANSFER.ordinal)
        val screen = Robolectric.buildActivity(ForwardMessageActivity::class.java, intent).setup().get()
        screen.show(BalanceTransferActivity.StackEnum.CONFIRM, "2", Contact().apply { name = "Bob" }, "15557654321", "mobile")
        shadowOf(Looper.getMainLooper()).idle()
        (find(screen.findViewById(android.R.id.content)) { it is Button } as Button).performClick()
        waitUntil { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(3.0, ApiServer.balanceOf("15551234567")!!, 0.001)
        assertEquals(2.0, ApiServer.balanceOf("15557654321")!!, 0.001)
    }

    @Test
    fun transferAboveTheBalanceIsRefusedAndAValidAmountGoesToTheContacts() {
        ApiServer.setBalance("15551234567", 1.0)
        val screen = Robolectric.buildActivity(BalanceTransferActivity::class.java).setup().get()
        val content = screen.findViewById<View>(android.R.id.content)
        waitUntil { (find(content) { it is TextView && it.text.contains("1.00") }) != null }
        val amount = find(content) { it is EditText } as EditText
        val next = find(content) { it is Button } as Button
        amount.setText("2")
        next.performClick()
        assertTrue(ShadowDialog.getLatestDialog()?.isShowing == true)
        assertEquals(null, shadowOf(screen).nextStartedActivityForResult)
        amount.setText("0.5")
        next.performClick()
        assertEquals("0.5", shadowOf(screen).nextStartedActivityForResult.intent.getStringExtra("balanceForTransfer"))
    }

    @Test
    fun paymentPageLoadsWithTheServersTokenAndNotOffline() {
        val intent = Intent().putExtra(VRappPaymentActivity.USERNAME, "15551234567")
        val page = Robolectric.buildActivity(VRappPaymentActivity::class.java, intent).setup().get()
        val web = shadowOf(page.findViewById<WebView>(R.id.vrapp_payment_web_view))
        waitUntil { web.lastLoadedUrl != null }
        assertTrue(web.lastLoadedUrl, web.lastLoadedUrl.startsWith(page.getString(R.string.vrapp_payment_url) + "?username=15551234567&lang="))
        assertTrue(!web.lastLoadedUrl.endsWith("token=null"))

        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val offline = Robolectric.buildActivity(VRappPaymentActivity::class.java, intent).setup().get()
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, shadowOf(offline.findViewById<WebView>(R.id.vrapp_payment_web_view)).lastLoadedUrl)
    }

    @Test
    fun stickerStoreShowsTheCountrysPacksAndBannersAndChoosesACountry() {
        val store = Robolectric.buildActivity(StickersTabActivity::class.java).setup().get()
        val pager = store.findViewById<androidx.viewpager.widget.ViewPager>(R.id.pager)
        val banners = store.findViewById<android.widget.ViewFlipper>(R.id.view_flipper)
        waitUntil { pager.adapter?.count == 2 && banners.childCount == 2 }

        val countries = shadowOf(store).optionsMenu.getItem(0).subMenu!!
        val russia = (0 until countries.size()).map { countries.getItem(it) }.first { it.title == store.getString(R.string.stickers_menu_language_russia) }
        countries.performIdentifierAction(russia.itemId, 0)
        waitUntil { banners.childCount == 3 }
        assertEquals("RUSSIA", ZangiConfigurationService.getString(Constants.STICKER_COUNTRY_CODE, null))
    }

    @Test
    fun giftPremiumIsSentOnlyWhenPaidAndAReceivedGiftShowsItsText() {
        LoginManager.autoLogin = true
        Robolectric.buildActivity(MainActivity::class.java).setup()
        ConversationDao.createAndGetConversation("15557654321", null, false, false)
        val bob = Contact().apply { name = "Bob"; addContactNumber(ContactNumber().apply { fullNumber = "15557654321" }) }
        GiftPremiumSubscriptionFragment.setContact(bob)
        val intent = Intent(RuntimeEnvironment.getApplication(), BaseFragmentActivity::class.java)
            .putExtra(BaseFragmentActivity.FRAGMENT_CLASS, GiftPremiumSubscriptionFragment::class.java.name)
        val screen = Robolectric.buildActivity(BaseFragmentActivity::class.java, intent).setup().get()
        val month = find(screen.findViewById(android.R.id.content)) { it is Button } as Button
        month.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(screen.getString(R.string.gift_premium_not_paid), ShadowToast.getTextOfLatestToast())
        assertTrue(MessagingServer.keptFor("15557654321").isEmpty())

        BillingStandIn.paid = true
        try {
            month.performClick()
            shadowOf(Looper.getMainLooper()).idle()
        } finally {
            BillingStandIn.paid = false
        }
        waitUntil { MessagingServer.keptFor("15557654321").isNotEmpty() }
        val gift = MessagingServer.keptFor("15557654321").single()
        assertEquals(MessageType.premium_gift to "1", gift.messageType to gift.msgInfo)
        assertEquals(gift.msgId, ConversationDao.getConversationByChat("15557654321")!!.lastMessageId)

        val received = ZangiMessage().apply { messageType = MessageType.premium_gift; from = "15557654321"; chat = from; msgId = "gift1"; msg = "Ann"; msgInfo = "3"; isIncoming = true }
        assertTrue(ZNotification(received).msg!!.startsWith(ZGiftPremiumManager.getGiftPremiumEventMessage(received)!!))
        ZGiftPremiumManager.showGiftInfoDialog(screen, received)
        assertTrue(ShadowDialog.getLatestDialog()!!.isShowing)
    }
}
