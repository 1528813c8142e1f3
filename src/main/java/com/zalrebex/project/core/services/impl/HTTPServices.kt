/*
 * Builds and hands out one retrofit client for the app server's HTTP API. Api declares the
 * endpoints. The api getter builds the client from the shared OkHttpClient and a Gson converter,
 * and rebuilds it when baseUrl() yields a new address or after refresh() has dropped the cached
 * instance. Callers take the Call from api and run it themselves, either synchronously or with
 * enqueue as requestGetLocation does. The cached api and its URL are read and written only under
 * this object's monitor.
 */
package com.zalrebex.project.core.services.impl

import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.model.contact.Profile
import com.zalrebex.project.core.model.http.GoogleSignInResponse
import com.zalrebex.project.core.model.http.LoginResultItem
import com.zalrebex.project.core.model.http.RateResponse
import com.zalrebex.project.core.model.http.RatesListItem
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.model.http.ZangiUserBalance
import com.zalrebex.project.core.model.http.SignInResponse
import com.zalrebex.project.core.model.http.StickersServiceResultItem
import com.zalrebex.project.core.model.http.UserRegistrationStatus
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import java.util.concurrent.TimeUnit

/**
 * The app server's HTTP API (retrofit) at the base URL setting: system property `app.server.url`, else the
 * `server_url` resource.
 */
object HTTPServices {

    /**
     * Each method returns an unstarted Call. Retrofit resolves its relative path against the base
     * URL and, except for httpRequest, parses the JSON answer into ServiceResult with Gson.
     */
    interface Api {
        /**
         * Takes no parameters; the answer's data is a map of strings.
         */
        @GET("location")
        fun getLocation(): Call<ServiceResult<Map<String, String>>>

        @GET("registration/check-number")
        fun checkNumber(@Query("number") number: String?, @Query("code") code: String?): Call<ServiceResult<String>>

        /**
         * Same check as checkNumber with an extra email parameter; any of the three may be null
         * and is then left out.
         */
        @GET("registration/check-number-v3")
        fun checkNumberV3(
            @Query("number") number: String?,
            @Query("email") email: String?,
            @Query("code") code: String?
        ): Call<ServiceResult<String>>

        @FormUrlEncoded
        @POST("registration/register-login")
        fun registerLoginUser(
            @Field("userId") userId: String?,
            @Field("password") password: String?
        ): Call<ServiceResult<LoginResultItem>>

        /**
         * Each map entry becomes one form field. loginUserByPassword in
         * HttpRegistrationServiceImpl builds the map without null values, which retrofit would
         * reject in a field map.
         */
        @FormUrlEncoded
        @POST("registration/login")
        fun loginUserByPassword(@FieldMap fields: Map<String, String>): Call<ServiceResult<SignInResponse>>

        /**
         * HttpRegistrationServiceImpl calls this with the stored identity as userId and secret,
         * and the new password as password.
         */
        @FormUrlEncoded
        @POST("registration/set-password")
        fun setPassword(
            @Field("userId") userId: String?,
            @Field("secret") secret: String?,
            @Field("password") password: String?
        ): Call<ServiceResult<String>>

        /**
         * Either userId or email may be null; only the one that is present is sent.
         */
        @FormUrlEncoded
        @POST("registration/request-pin")
        fun requestPin(@Field("userId") userId: String?, @Field("email") email: String?): Call<ServiceResult<String>>

        /**
         * pin is non-null, so that field is always sent; the others are dropped when null.
         */
        @FormUrlEncoded
        @POST("registration/verify-pin")
        fun verifyPin(
            @Field("userId") userId: String?,
            @Field("email") email: String?,
            @Field("pin") pin: String,
            @Field("password") password: String?
        ): Call<ServiceResult<String>>

        @FormUrlEncoded
        @POST("registration/validate-email")
        fun validateEmail(
            @Field("email") email: String?,
            @Field("regionCode") regionCode: String?
        ): Call<ServiceResult<String>>

        /**
         * The caller's map supplies all the fields, one form field per entry.
         */
        @FormUrlEncoded
        @POST("registration/status")
        fun registrationStatus(@FieldMap fields: Map<String, String>): Call<ServiceResult<UserRegistrationStatus>>

        @FormUrlEncoded
        @POST("registration/google")
        fun signInByGoogleAccount(@FieldMap fields: Map<String, String>): Call<ServiceResult<GoogleSignInResponse>>

        @FormUrlEncoded
        @POST("push/unregister")
        fun unRegisterPushNotification(@Field("token") token: String?): Call<ServiceResult<String>>

        @FormUrlEncoded
        @POST("invite/deep-link")
        fun getInviteDeepLink(@Field("number") number: String?): Call<ServiceResult<String>>

        /**
         * Every profile field is optional: a null one is not sent, and img travels as a plain
         * string field.
         */
        @FormUrlEncoded
        @POST("profile/save")
        fun saveProfile(
            @Field("userId") userId: String?,
            @Field("password") password: String?,
            @Field("firstName") firstName: String?,
            @Field("lastName") lastName: String?,
            @Field("img") img: String?
        ): Call<ServiceResult<Profile>>

        @GET("profile/get")
        fun getProfile(@Query("number") number: String?): Call<ServiceResult<Profile>>

        /**
         * The image goes as the Base64 text in base64Data, sent in the form field named data.
         */
        @FormUrlEncoded
        @POST("profile/upload-image")
        fun uploadProfileImage(
            @Field("userId") userId: String?,
            @Field("password") password: String?,
            @Field("type") type: String?,
            @Field("data") base64Data: String?
        ): Call<ServiceResult<String>>

        /**
         * A Kotlin Boolean field is written as the text true or false.
         */
        @FormUrlEncoded
        @POST("user/status")
        fun sendUserStatus(
            @Field("userId") userId: String?,
            @Field("password") password: String?,
            @Field("quickChat") quickChat: Boolean
        ): Call<ServiceResult<String>>

        @FormUrlEncoded
        @POST("push/join")
        fun setJoinPush(
            @Field("userId") userId: String?,
            @Field("password") password: String?,
            @Field("show") show: Boolean
        ): Call<ServiceResult<String>>

        @GET("profile/image")
        fun getProfileImage(@Query("number") number: String?, @Query("type") type: String?): Call<ServiceResult<String>>

        @FormUrlEncoded
        @POST("profile/delete-image")
        fun deleteProfileImage(
            @Field("userId") userId: String?,
            @Field("password") password: String?,
            @Field("type") type: String?
        ): Call<ServiceResult<String>>

        /**
         * A GET has no form body, so the user's credentials go as query parameters here, as in the
         * two calls after it.
         */
        @GET("balance")
        fun getBalance(@Query("userId") userId: String?, @Query("password") password: String?): Call<ServiceResult<ZangiUserBalance>>

        @GET("balance/purchase-limit")
        fun checkPurchasesLimit(@Query("userId") userId: String?, @Query("password") password: String?): Call<ServiceResult<Boolean>>

        @GET("balance/free-minutes")
        fun getFreeMinutes(@Query("userId") userId: String?, @Query("password") password: String?): Call<ServiceResult<Int>>

        /**
         * Answers with the balance as ZangiUserBalance, as transferBalance does.
         */
        @FormUrlEncoded
        @POST("balance/promo")
        fun redeemPromoCode(@Field("userId") userId: String?, @Field("password") password: String?, @Field("code") code: String?): Call<ServiceResult<ZangiUserBalance>>

        /**
         * amount is sent as text, so the caller decides how it is formatted.
         */
        @FormUrlEncoded
        @POST("balance/transfer")
        fun transferBalance(
            @Field("userId") userId: String?,
            @Field("password") password: String?,
            @Field("to") to: String?,
            @Field("amount") amount: String?
        ): Call<ServiceResult<ZangiUserBalance>>

        @FormUrlEncoded
        @POST("sms")
        fun sendSms(
            @Field("userId") userId: String?,
            @Field("password") password: String?,
            @Field("to") to: String?,
            @Field("message") message: String?
        ): Call<ServiceResult<String>>

        /** A request of the engine: its JSON [body] to [url] (a path on the server), as the signed-in user. */
        @POST
        fun httpRequest(
            @retrofit2.http.Url url: String,
            @Query("userId") userId: String?,
            @Query("password") password: String?,
            @Body body: RequestBody
        ): Call<okhttp3.ResponseBody>

        @FormUrlEncoded
        @POST("call/callback")
        fun requestCallBack(@Field("userId") userId: String?, @Field("password") password: String?, @Field("number") number: String?): Call<ServiceResult<String>>

        /**
         * numbers and emails each go as a single field. The answer items are untyped maps, and
         * Gson turns a JSON number in them into a Double.
         */
        @FormUrlEncoded
        @POST("contacts/check")
        fun checkNumbers(@Field("numbers") numbers: String?, @Field("emails") emails: String?): Call<ServiceResult<List<Map<String, Any>>>>

        /** Adds ("add", in place of [oldNumber]) or removes ("remove") the app ID [numbers] of the user's contact [contact]. */
        @FormUrlEncoded
        @POST("contacts/id-numbers")
        fun sendIdNumbers(
            @Field("userId") userId: String?,
            @Field("password") password: String?,
            @Field("contact") contact: String?,
            @Field("numbers") numbers: String?,
            @Field("old") oldNumber: String?,
            @Field("action") action: String?
        ): Call<ServiceResult<List<String>>>

        /**
         * Also answers with untyped maps, which are read the same way as in checkNumbers.
         */
        @FormUrlEncoded
        @POST("users/last-activity")
        fun lastActivities(@Field("numbers") numbers: String?): Call<ServiceResult<List<Map<String, Any>>>>

        @FormUrlEncoded
        @POST("contacts/report")
        fun reportContact(
            @Field("userId") userId: String?,
            @Field("password") password: String?,
            @Field("number") number: String?
        ): Call<ServiceResult<String>>

        /** Stores a file in the file store: a form body with userId, password, bucket, key, name and the Base64 data. */
        @POST("file/upload")
        fun uploadFile(@Body body: RequestBody): Call<ServiceResult<String>>

        /** The countries the sticker store has packs for. */
        @GET("stickers/countries")
        fun getStickersCountry(): Call<ServiceResult<List<String>>>

        /** The sticker store's tabs and banners for a language and country ("" for the server's default). */
        @GET("stickers/market")
        fun getStickersMarket(@Query("lang") lang: String?, @Query("country") country: String?): Call<ServiceResult<StickersServiceResultItem>>

        /** A sticker store file (e.g. a pack's banner) in Base64. */
        @GET("stickers/file")
        fun getStickerFile(@Query("path") path: String?, @Query("name") name: String?): Call<ServiceResult<String>>

        /** A one-time token that lets the billing page take a payment for the user. */
        @FormUrlEncoded
        @POST("payment/token")
        fun getVrappPaymentToken(
            @Field("userId") userId: String?,
            @Field("password") password: String?,
            @Field("username") username: String?
        ): Call<ServiceResult<String>>

        /** Every country's call rates with the rates of the client's country ([country], ISO), priced for [currency]. */
        @GET("rates/countries")
        fun getCountrysList(@Query("currency") currency: String?, @Query("country") country: String?): Call<ServiceResult<RateResponse>>

        /** One country's ([code], ISO) call rates and the prices of its number prefixes, priced for [currency]. */
        @GET("rates/country")
        fun getChooseCountryInfo(@Query("currency") currency: String?, @Query("code") code: String?): Call<ServiceResult<RatesListItem>>
    }

    /**
     * Shared by every Api instance built here: 15 s to connect, and 30 s between reads of a
     * response.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * The URL the cached Api was built for; it is compared with a fresh baseUrl() on each access.
     */
    private var baseUrl: String? = null
    /**
     * Null until the first access and again after refresh().
     */
    private var currentApi: Api? = null

    /** The API at the current base URL; it is built again when the setting has changed. */
    val api: Api
        /**
         * Synchronized on the same monitor as refresh(), so a rebuild and a reset can't interleave
         * on the two fields.
         */
        @Synchronized get() {
            // Read on every access, so a changed system property takes effect at the next call
            // without refresh().
            val url = baseUrl()
            if (currentApi == null || url != baseUrl) {
                // Retrofit requires a base URL that ends in a slash; baseUrl() ensures that before
                // the URL reaches here.
                currentApi = Retrofit.Builder()
                    .baseUrl(url)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(Api::class.java)
                baseUrl = url
            }
            // Not null here: either it was non-null and the URL unchanged, or it was just
            // assigned.
            return currentApi!!
        }

    /** Reads the base URL setting again (after sign-in), so the next call goes where it now points. */
    @Synchronized
    fun refresh() {
        // Only the instance is dropped; baseUrl stays as it was, but the null instance forces a
        // rebuild anyway.
        currentApi = null
    }

    /** Asks for the country the server places this device in; the callback runs on the main thread. */
    fun requestGetLocation(callback: Callback<ServiceResult<Map<String, String>>>) {
        // enqueue runs the call on OkHttp's threads and returns at once.
        api.getLocation().enqueue(callback)
    }

    private fun baseUrl(): String {
        // An unset, empty or blank property falls back to the string resource.
        val url = System.getProperty("app.server.url")?.takeIf { it.isNotBlank() }
            ?: MainApplication.mainContext.getString(R.string.server_url)
        // A base ending in "/api" becomes "/api/", so "registration/login" is resolved under api
        // instead of replacing that last segment.
        return if (url.endsWith("/")) url else "$url/"
    }
}
