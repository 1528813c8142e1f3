// Stand-in for Google Sign-In (Google's service can't be reached here): its sign-in screen answers at
// once with the first Google account on the device (AccountManager, type com.google), and the signed-in
// account carries an id token that names that e-mail, which the stub API server accepts.
package com.zalrebex.project.google

import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import org.json.JSONArray
import org.json.JSONObject

object GoogleSignInStandIn {
    private const val EXTRA_EMAIL = "email"

    fun signInIntent(context: Context) = Intent(context, AccountChooserActivity::class.java)

    /** The account the sign-in screen answered with, or null when it was cancelled. */
    fun getSignedInAccountFromIntent(data: Intent?): GoogleSignInAccount? {
        val email = data?.getStringExtra(EXTRA_EMAIL) ?: return null
        val json = JSONObject()
            .put("id", email.hashCode().toString())
            .put("tokenId", "google-id-token:$email")
            .put("email", email)
            .put("expirationTime", (System.currentTimeMillis() / 1000 + 3600).toString())
            .put("grantedScopes", JSONArray().put("email"))
            .put("obfuscatedIdentifier", email)
        // The library's own reader of a stored account (its JSON form).
        return GoogleSignInAccount.zaa(json.toString())
    }

    class AccountChooserActivity : Activity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            val account = AccountManager.get(this).getAccountsByType("com.google").firstOrNull()
            if (account == null) setResult(RESULT_CANCELED) else setResult(RESULT_OK, Intent().putExtra(EXTRA_EMAIL, account.name))
            finish()
        }
    }
}
