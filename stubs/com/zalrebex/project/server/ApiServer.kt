// Stand-in for the app's HTTP API server (not reachable here): a small working replacement on 127.0.0.1 that answers
// the registration endpoints the client calls (location, number and e-mail checks, PINs, login, passwords, Google
// sign-in, push unregistration, invitation links, profiles and their pictures, file uploads such as logs, user status and join notices, balance, free minutes, promo codes, purchase limit and balance transfer, SMS out (paid from the balance), the block list and contact reports, the ID numbers of each user's contacts, number checks, presence and callback requests) from its own in-memory state. PINs go nowhere (no SMS or e-mail): read them with pinFor.
package com.zalrebex.project.server

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale
import java.util.UUID

object ApiServer {
    private const val COUNTRY_PROPERTY = "app.server.country"
    /** What one SMS costs. */
    val SMS_PRICE: java.math.BigDecimal = java.math.BigDecimal("0.05")
    private val EMAIL = Regex("[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}", RegexOption.IGNORE_CASE)

    private class User(var number: String, var email: String?) {
        var password: String? = null
        var passwordChosen = false
        var verified = false
        var accessToken: String? = null
        var pushToken: String? = null
        var firstName: String? = null
        var lastName: String? = null
        var img: String? = null
        val images = HashMap<String, ByteArray>()
        var quickChat = false
        var joinPush = true
        var balance = java.math.BigDecimal.ZERO
        var currencyCode = "USD"
        var purchaseLimitReached = false
        var freeMinutes = 0
        val blocked = LinkedHashSet<String>()
        /** The app ID numbers the user gave their phone contacts, by the contact's identifire. */
        val idNumbers = HashMap<String, LinkedHashSet<String>>()
    }

    private class Answer(val ok: Boolean, val body: Any?, val message: String?)

    private val gson = Gson()
    private val random = SecureRandom()
    private val users = ArrayList<User>()
    private val pins = HashMap<String, String>()
    private val inviteCodes = HashMap<String, String>()
    private val files = HashMap<String, ByteArray>()
    private val reports = ArrayList<Pair<String, String>>()
    private val lastSeen = HashMap<String, Long>()
    private val callBacks = ArrayList<Pair<String, String>>()
    private val promoCodes = HashMap<String, java.math.BigDecimal>()
    private var server: HttpServer? = null

    /** The ISO code of the country the location answer names: property app.server.country, default "US". */
    val country: String
        get() = System.getProperty(COUNTRY_PROPERTY)?.takeIf { it.isNotBlank() }?.uppercase(Locale.ROOT) ?: "US"

    /** Starts the server on 127.0.0.1 (a free port for 0) unless it runs already; returns its base URL. */
    @Synchronized
    fun start(port: Int = 0): String {
        val running = server ?: HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).also {
            it.createContext("/") { exchange -> handle(exchange) }
            it.start()
            server = it
        }
        return "http://127.0.0.1:${running.address.port}/"
    }

    /** Stops the server; its users and PINs are forgotten. A request being answered meanwhile is let finish. */
    fun stop() {
        val running = synchronized(this) { server.also { server = null } }
        running?.stop(0)
        synchronized(this) { forget() }
        MessagingServer.forget()
    }

    /** Whether [secret] (password or access token) signs in the registered user [number] (the messaging server asks). */
    @Synchronized
    fun isUser(number: String, secret: String?): Boolean = signedIn(number, secret) != null

    private fun forget() {
        users.clear()
        pins.clear()
        inviteCodes.clear()
        files.clear()
        reports.clear()
        lastSeen.clear()
        callBacks.clear()
        promoCodes.clear()
    }

    /** The PIN last issued to this user id (number) or e-mail and not used yet. */
    @Synchronized
    fun pinFor(userIdOrEmail: String): String? = pins[key(userIdOrEmail)]

    /** The bytes of the file stored in the bucket under the key (file store uploads such as the app's logs). */
    @Synchronized
    fun storedFile(bucket: String, key: String): ByteArray? = files["$bucket/$key"]

    /** The keys of the files stored in the bucket. */
    @Synchronized
    fun storedKeys(bucket: String): List<String> = files.keys.filter { it.startsWith("$bucket/") }.map { it.removePrefix("$bucket/") }

    /** Adds a registered (verified) user with the password they chose. */
    @Synchronized
    fun addUser(number: String, password: String, email: String? = null, firstName: String? = null, lastName: String? = null) {
        val user = User(key(number), email?.let { key(it) })
        user.password = password
        user.passwordChosen = true
        user.verified = true
        user.firstName = firstName
        user.lastName = lastName
        users.removeAll { it.number == user.number }
        users.add(user)
    }

    private fun handle(exchange: HttpExchange) {
        val answer = try {
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val params = parse(exchange.requestURI.rawQuery) + if (body.trimStart().startsWith("{")) parseJson(body) else parse(body)
            synchronized(this) { answer(exchange.requestURI.path.trimEnd('/'), params) }
        } catch (e: Exception) {
            Answer(false, null, "INTERNAL_ERROR")
        }
        val bytes = (if (answer == null) "{}" else gson.toJson(answer)).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(if (answer == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun answer(path: String, p: Map<String, String>): Answer? = when (path) {
        "/location" -> ok(mapOf("countryCode" to country, "countryName" to countryName(), "regionCode" to country))
        "/registration/check-number" -> checkNumber(p["number"], p["code"], null, false)
        "/registration/check-number-v3" -> checkNumber(p["number"], p["code"], p["email"], true)
        "/registration/register-login" -> registerLogin(p["userId"], p["password"])
        "/registration/login" -> login(p["userId"], p["email"], p["password"], p["regId"])
        "/registration/set-password" -> setPassword(p["userId"], p["secret"], p["password"])
        "/registration/request-pin" -> requestPin(p["userId"], p["email"])
        "/registration/verify-pin" -> verifyPin(p["userId"], p["email"], p["pin"], p["password"])
        "/registration/validate-email" -> validateEmail(p["email"])
        "/registration/status" -> status(p["number"], p["email"])
        "/registration/google" -> signInByGoogle(p["idToken"])
        "/push/unregister" -> unregisterPush(p["token"])
        "/user/status" -> userStatus(p["userId"], p["password"], p["quickChat"])
        "/push/join" -> joinPush(p["userId"], p["password"], p["show"])
        "/invite/deep-link" -> inviteDeepLink(p["number"])
        "/profile/save" -> saveProfile(p["userId"], p["password"], p["firstName"], p["lastName"], p["img"])
        "/profile/get" -> getProfile(p["number"])
        "/profile/upload-image" -> uploadProfileImage(p["userId"], p["password"], p["type"], p["data"])
        "/profile/image" -> getProfileImage(p["number"], p["type"])
        "/profile/delete-image" -> deleteProfileImage(p["userId"], p["password"], p["type"])
        "/file/upload" -> uploadFile(p["userId"], p["password"], p["bucket"], p["key"], p["data"])
        "/balance" -> balance(p["userId"], p["password"])
        "/balance/purchase-limit" -> purchaseLimit(p["userId"], p["password"])
        "/balance/free-minutes" -> signedIn(p["userId"], p["password"])?.let { ok(it.freeMinutes) } ?: fail("Invalid ID or password.")
        "/balance/promo" -> redeemPromoCode(p["userId"], p["password"], p["code"])
        "/balance/transfer" -> transferBalance(p["userId"], p["password"], p["to"], p["amount"])
        "/sms" -> sendSms(p["userId"], p["password"], p["to"], p["message"])
        "/stickers/countries" -> ok(StickerStore.countries())
        "/stickers/market" -> StickerStore.market(p["lang"], p["country"])?.let { ok(it) } ?: fail("No stickers for this country.")
        "/stickers/file" -> StickerStore.file(p["path"], p["name"])?.let { ok(it) } ?: fail("No such file.")
        "/payment/token" -> signedIn(p["userId"], p["password"])?.let { ok(StickerStore.paymentToken(p["username"] ?: it.number)) } ?: fail("Invalid ID or password.")
        "/contacts/block" -> blockContacts(p["userId"], p["password"], p["contacts"], p["action"])
        "/contacts/id-numbers" -> idNumbers(p["userId"], p["password"], p["contact"], p["numbers"], p["old"], p["action"])
        "/contacts/report" -> reportContact(p["userId"], p["password"], p["number"])
        "/call/callback" -> callBack(p["userId"], p["password"], p["number"])
        "/contacts/check" -> checkNumbers(p["numbers"], p["emails"])
        "/users/last-activity" -> lastActivities(p["numbers"])
        "/rates/countries" -> RateTable.countries(p["currency"], p["country"])?.let { ok(it) } ?: fail("No rates for this currency.")
        "/rates/country" -> RateTable.country(p["currency"], p["code"])?.let { ok(it) } ?: fail("No rates for this country or currency.")
        else -> if (path.startsWith("/invite/")) invitation(path.removePrefix("/invite/")) else null
    }

    /** Adds ("add") or removes ("remove") the numbers of the JSON list [contacts] to the user's block list; answers the list. */
    private fun blockContacts(userId: String?, secret: String?, contacts: String?, action: String?): Answer {
        val user = signedIn(userId, secret) ?: return fail("Invalid ID or password.")
        val numbers = try {
            JsonParser.parseString(contacts.orEmpty()).asJsonArray.map { it.asString }
        } catch (e: Exception) {
            return fail("Invalid contacts.")
        }
        when (action) {
            "add" -> user.blocked.addAll(numbers)
            "remove" -> user.blocked.removeAll(numbers.toSet())
            else -> return fail("Invalid action.")
        }
        return ok(user.blocked.toList())
    }

    /**
     * Adds ("add", in place of [old]) or removes ("remove") ID numbers (comma separated; each a registered user's to
     * add) of the signed-in user's contact; answers the contact's ID numbers.
     */
    private fun idNumbers(userId: String?, secret: String?, contact: String?, numbers: String?, old: String?, action: String?): Answer {
        val user = signedIn(userId, secret) ?: return fail("Invalid ID or password.")
        val asked = numbers.orEmpty().split(",").filter { it.isNotBlank() }.map { key(it) }
        if (contact.isNullOrEmpty() || asked.isEmpty()) return fail("No contact or number.")
        val kept = user.idNumbers.getOrPut(contact) { LinkedHashSet() }
        when (action) {
            "add" -> {
                if (asked.any { n -> users.none { it.verified && it.number == n } }) return fail("Not a user.")
                old?.let { kept.remove(key(it)) }
                kept.addAll(asked)
            }
            "remove" -> kept.removeAll(asked.toSet())
            else -> return fail("Invalid action.")
        }
        return ok(kept.toList())
    }

    /** The ID numbers the user [number] gave their contacts, by contact identifire (contacts without any left out). */
    @Synchronized
    fun idNumbersOf(number: String): Map<String, List<String>> =
        find(number, null)?.idNumbers?.filterValues { it.isNotEmpty() }?.mapValues { it.value.toList() }.orEmpty()

    /** The numbers this user has blocked. */
    @Synchronized
    fun blockedNumbers(number: String): List<String> = find(number, null)?.blocked?.toList().orEmpty()

    /** Keeps the signed-in user's report of the user of [number]. */
    /** Stores a callback request: the user and the number to connect (the calls themselves are the call stand-in's). */
    private fun callBack(userId: String?, secret: String?, number: String?): Answer {
        val user = signedIn(userId, secret) ?: return fail("Invalid ID or password.")
        if (number.isNullOrBlank()) return fail("No number.")
        callBacks.add(user.number to number)
        return ok("")
    }

    /** The callback requests, as (user, number) pairs. */
    @Synchronized
    fun callBacks(): List<Pair<String, String>> = ArrayList(callBacks)

    /** Which of the numbers (and e-mails), comma separated, belong to registered users. */
    private fun checkNumbers(numbers: String?, emails: String?): Answer {
        val asked = numbers.orEmpty().split(",").filter { it.isNotBlank() }.map { mapOf("fullNumber" to it, "email" to null, "registered" to users.any { u -> u.verified && u.number == key(it) }) } +
            emails.orEmpty().split(",").filter { it.isNotBlank() }.map { mapOf("fullNumber" to null, "email" to it, "registered" to users.any { u -> u.verified && u.email == key(it) }) }
        return ok(asked)
    }

    /** The presence of registered users among the numbers: seconds since their last request (0 while signed in lately). */
    private fun lastActivities(numbers: String?): Answer {
        val now = System.currentTimeMillis()
        return ok(numbers.orEmpty().split(",").filter { it.isNotBlank() }.mapNotNull { n ->
            users.firstOrNull { it.verified && it.number == key(n) }?.let { u ->
                mapOf("number" to n, "lastActivity" to (lastSeen[u.number]?.let { (now - it) / 1000 } ?: 0L))
            }
        })
    }

    /** Sets when the user of [number] was last active (tests' presence). */
    @Synchronized
    fun setLastSeen(number: String, time: Long) {
        lastSeen[key(number)] = time
    }

    private fun reportContact(userId: String?, secret: String?, number: String?): Answer {
        val user = signedIn(userId, secret) ?: return fail("Invalid ID or password.")
        if (number.isNullOrBlank()) return fail("No number.")
        reports.add(user.number to key(number))
        return ok("")
    }

    /** The reports received: who reported (number) and whom. */
    @Synchronized
    fun reports(): List<Pair<String, String>> = reports.toList()

    private fun checkNumber(number: String?, code: String?, email: String?, v3: Boolean): Answer {
        val user = if (number == null && email != null) {
            find(null, email)
        } else {
            val full = (code ?: "") + (number ?: "")
            if (number == null || !full.all { it.isDigit() } || full.length < 8 || full.length > 15) return ok("INVALID")
            find(full, null)
        }
        return when {
            user == null -> ok(if (v3) "false" else "NONE")
            else -> ok((user.verified && user.passwordChosen).toString())
        }
    }

    private fun registerLogin(userId: String?, password: String?): Answer {
        val id = userId?.let { key(it) }
        if (id.isNullOrEmpty()) return fail("Invalid ID or password.")
        val user = find(id, id) ?: newUser(id, null)
        return when {
            !user.verified -> {
                user.password = password
                Answer(true, null, "Please verify user.")
            }
            matches(user, password) -> ok(mapOf("isDummy" to false))
            else -> fail("Invalid ID or password.")
        }
    }

    private fun login(userId: String?, email: String?, password: String?, regId: String?): Answer {
        val user = find(userId, email) ?: return fail("User does not exist.")
        if (!user.verified) return fail("Invalid ID or password.")
        if (!matches(user, password)) return fail("Password is wrong")
        user.accessToken = UUID.randomUUID().toString()
        if (!regId.isNullOrEmpty()) user.pushToken = regId
        return ok(mapOf("accessToken" to user.accessToken, "number" to user.number, "virtualNetworkList" to emptyList<Any>()))
    }

    private fun setPassword(userId: String?, secret: String?, password: String?): Answer {
        val user = find(userId, null)
        if (user == null || !user.verified || !matches(user, secret)) return fail("Invalid ID or password.")
        if (password.isNullOrEmpty()) return fail("Password is empty.")
        user.password = password
        user.passwordChosen = true
        return ok(null)
    }

    private fun requestPin(userId: String?, email: String?): Answer {
        val user = find(userId, email)
        val keys = listOfNotNull(user?.number, user?.email, userId, email).map { key(it) }.filter { it.isNotEmpty() }
        if (keys.isEmpty()) return fail("User does not exist.")
        val pin = String.format(Locale.ROOT, "%04d", random.nextInt(10000))
        keys.forEach { pins[it] = pin }
        return ok(null)
    }

    private fun verifyPin(userId: String?, email: String?, pin: String?, password: String?): Answer {
        val issued = listOfNotNull(userId, email).map { key(it) }.firstNotNullOfOrNull { pins[it] }
        if (issued == null || issued != pin) return fail("Invalid PIN")
        val user = find(userId, email) ?: newUser(userId, email)
        if (user.email == null && !email.isNullOrBlank()) user.email = key(email)
        user.verified = true
        if (password != null) user.password = password
        listOfNotNull(user.number, user.email, userId, email).forEach { pins.remove(key(it)) }
        return ok(user.number)
    }

    private fun validateEmail(email: String?): Answer {
        if (email == null || !EMAIL.matches(email.trim())) return fail("Invalid e-mail address.")
        requestPin(null, email)
        return ok(key(email))
    }

    private fun status(number: String?, email: String?): Answer {
        val user = find(number, email)?.takeIf { it.verified }
        return ok(mapOf("userExist" to (user != null), "passwordExist" to (user?.passwordChosen == true), "regionCode" to country))
    }

    /** Google is a stand-in too: any non-empty ID token is the Google account of the e-mail it carries. */
    private fun signInByGoogle(idToken: String?): Answer {
        val email = idToken?.let { googleEmail(it) } ?: return fail("TOKEN_VALIDATION_ERROR")
        val user = find(null, email) ?: newUser(null, email)
        user.verified = true
        user.accessToken = UUID.randomUUID().toString()
        val profile = mapOf("firstName" to user.firstName, "lastName" to user.lastName)
        return ok(mapOf("accessToken" to user.accessToken, "profile" to profile, "number" to user.number, "email" to user.email))
    }

    /** The user's invitation link, the same each time: this server's address with a code that names the user. */
    private fun inviteDeepLink(number: String?): Answer {
        val user = find(number, null)?.takeIf { it.verified } ?: return fail("User does not exist.")
        val code = inviteCodes.getOrPut(user.number) { java.lang.Long.toString(random.nextLong() and Long.MAX_VALUE, 36) }
        return ok("http://127.0.0.1:${server!!.address.port}/invite/$code")
    }

    /** Opening an invitation link answers with the number of the user who sent it. */
    private fun invitation(code: String): Answer? =
        inviteCodes.entries.firstOrNull { it.value == code }?.let { ok(mapOf("inviter" to it.key)) }

    /** Saves the names and picture hash of the signed-in user (user id and password or access token). */
    private fun saveProfile(userId: String?, secret: String?, firstName: String?, lastName: String?, img: String?): Answer {
        val user = signedIn(userId, secret) ?: return fail("Invalid ID or password.")
        user.firstName = firstName
        user.lastName = lastName
        user.img = img ?: ""
        return ok(profileOf(user))
    }

    /** Anyone's profile by number: key (the number), names and picture hash. */
    private fun getProfile(number: String?): Answer {
        val user = find(number, null)?.takeIf { it.verified } ?: return fail("User does not exist.")
        if (user.firstName == null && user.lastName == null && user.img.isNullOrEmpty()) return fail("Profile does not exist.")
        return ok(profileOf(user))
    }

    /** Stores a picture ("image" or "avatar", Base64) of the signed-in user; answers the picture's SHA-1. */
    private fun uploadProfileImage(userId: String?, secret: String?, type: String?, data: String?): Answer {
        val user = signedIn(userId, secret) ?: return fail("Invalid ID or password.")
        if (type != "image" && type != "avatar") return fail("Unknown picture type.")
        val bytes = try {
            Base64.getDecoder().decode(data ?: "")
        } catch (e: IllegalArgumentException) {
            return fail("Invalid picture.")
        }
        if (bytes.isEmpty()) return fail("Invalid picture.")
        user.images[type] = bytes
        val hash = java.security.MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }
        return ok(hash)
    }

    /** A user's picture of the type, in Base64. */
    private fun getProfileImage(number: String?, type: String?): Answer {
        val user = find(number, null)?.takeIf { it.verified } ?: return fail("User does not exist.")
        val bytes = user.images[type ?: ""] ?: return fail("No picture.")
        return ok(Base64.getEncoder().encodeToString(bytes))
    }

    /** Removes a picture of the signed-in user; the profile then has no picture. */
    /** Stores a signed-in user's file (Base64 data) in the bucket under the key; the body is the key. */
    private fun uploadFile(userId: String?, secret: String?, bucket: String?, key: String?, data: String?): Answer {
        signedIn(userId, secret) ?: return fail("Invalid ID or password.")
        if (bucket.isNullOrEmpty() || key.isNullOrEmpty()) return fail("No bucket or key.")
        val bytes = try {
            Base64.getDecoder().decode(data ?: "")
        } catch (e: IllegalArgumentException) {
            return fail("Invalid file.")
        }
        files["$bucket/$key"] = bytes
        return ok(key)
    }

    private fun deleteProfileImage(userId: String?, secret: String?, type: String?): Answer {
        val user = signedIn(userId, secret) ?: return fail("Invalid ID or password.")
        user.images.remove(type ?: "")
        user.img = ""
        return ok(null)
    }

    private fun signedIn(userId: String?, secret: String?): User? = find(userId, null)?.takeIf { it.verified && matches(it, secret) }

    private fun profileOf(user: User) = mapOf("key" to user.number, "firstName" to user.firstName, "lastName" to user.lastName, "img" to (user.img ?: ""))

    /** Keeps the signed-in user's status: whether quick reply from notifications is on. */
    private fun userStatus(userId: String?, secret: String?, quickChat: String?): Answer {
        val user = signedIn(userId, secret) ?: return fail("Invalid ID or password.")
        user.quickChat = quickChat.toBoolean()
        return ok(null)
    }

    /** Keeps whether the signed-in user is notified when a contact joins. */
    private fun joinPush(userId: String?, secret: String?, show: String?): Answer {
        val user = signedIn(userId, secret) ?: return fail("Invalid ID or password.")
        user.joinPush = show.toBoolean()
        return ok(null)
    }

    /** The stored settings of the user with this number: "quickChat" and "joinPush"; null for no such user. */
    @Synchronized
    fun settingsOf(number: String): Map<String, Boolean>? =
        find(number, null)?.let { mapOf("quickChat" to it.quickChat, "joinPush" to it.joinPush) }

    /** The signed-in user's credit and its currency. */
    private fun balance(userId: String?, secret: String?): Answer {
        val user = signedIn(userId, secret) ?: return fail("Invalid ID or password.")
        return ok(mapOf("balance" to user.balance, "currencyCode" to user.currencyCode))
    }

    /** Whether the signed-in user may still buy credit: false once their purchase limit is reached. */
    private fun purchaseLimit(userId: String?, secret: String?): Answer {
        val user = signedIn(userId, secret) ?: return fail("Invalid ID or password.")
        return ok(!user.purchaseLimitReached)
    }

    /** Redeems a promo code the server was given: its credit goes to the signed-in user's balance, once; answers the new balance. */
    private fun redeemPromoCode(userId: String?, secret: String?, code: String?): Answer {
        val user = signedIn(userId, secret) ?: return fail("Invalid ID or password.")
        val credit = promoCodes.remove(code?.trim().orEmpty()) ?: return fail("This promo code is not valid.")
        user.balance += credit
        return ok(mapOf("balance" to user.balance, "currencyCode" to user.currencyCode))
    }

    /** Gives the server a promo code worth [credit], redeemable once. */
    @Synchronized
    fun addPromoCode(code: String, credit: Double) {
        promoCodes[code] = java.math.BigDecimal.valueOf(credit)
    }

    /** Sets the free call minutes of the user with this number (0 unless set). */
    @Synchronized
    fun setFreeMinutes(number: String, minutes: Int) {
        find(number, null)?.freeMinutes = minutes
    }

    /** Moves credit from the signed-in user to another user, never more than the sender has; answers the sender's new balance. */
    private fun transferBalance(userId: String?, secret: String?, to: String?, amount: String?): Answer {
        val user = signedIn(userId, secret) ?: return fail("Invalid ID or password.")
        val value = amount?.trim()?.toBigDecimalOrNull()?.takeIf { it.signum() > 0 } ?: return fail("Invalid amount.")
        val target = find(to, null)?.takeIf { it.verified && it !== user } ?: return fail("No such user.")
        if (value > user.balance) return fail("Not enough balance.")
        user.balance -= value
        target.balance += value
        return ok(mapOf("balance" to user.balance, "currencyCode" to user.currencyCode))
    }

    /** Sends an SMS for the signed-in user when their credit covers [SMS_PRICE], which it takes; goes nowhere here. */
    private fun sendSms(userId: String?, secret: String?, to: String?, message: String?): Answer {
        val user = signedIn(userId, secret) ?: return fail("Invalid ID or password.")
        val number = to?.trim()?.removePrefix("+")
        if (number.isNullOrEmpty() || !number.all { it.isDigit() } || message.isNullOrEmpty()) return fail("Invalid number or text.")
        if (user.balance < SMS_PRICE) return fail("Not enough credit")
        user.balance -= SMS_PRICE
        return ok("OK")
    }

    /** Sets the credit of the user with this number (the server's own books; the app never raises it). */
    @Synchronized
    fun setBalance(number: String, amount: Double) {
        find(number, null)?.balance = java.math.BigDecimal.valueOf(amount)
    }

    /** The credit of the user with this number; null for no such user. */
    @Synchronized
    fun balanceOf(number: String): Double? = find(number, null)?.balance?.toDouble()

    /** Marks whether the user with this number has reached their purchase limit. */
    @Synchronized
    fun setPurchaseLimitReached(number: String, reached: Boolean) {
        find(number, null)?.purchaseLimitReached = reached
    }

    private fun unregisterPush(token: String?): Answer {
        users.filter { token != null && it.pushToken == token }.forEach { it.pushToken = null }
        return ok(null)
    }

    /** The e-mail claim of a JWT, else the first e-mail address written in the token. */
    private fun googleEmail(idToken: String): String? {
        val parts = idToken.split('.')
        if (parts.size == 3) {
            try {
                val claims = JsonParser.parseString(String(Base64.getUrlDecoder().decode(parts[1]))).asJsonObject
                claims.get("email")?.asString?.let { return it }
            } catch (e: Exception) {
                // not a JWT: look for an address in the token itself
            }
        }
        return EMAIL.find(idToken)?.value
    }

    private fun find(userId: String?, email: String?): User? {
        val id = userId?.let { key(it) }?.takeIf { it.isNotEmpty() }
        val mail = email?.let { key(it) }?.takeIf { it.isNotEmpty() }
        return users.firstOrNull { id != null && (it.number == id || it.email == id) }
            ?: users.firstOrNull { mail != null && it.email == mail }
    }

    private fun matches(user: User, secret: String?) =
        secret != null && (secret == user.password || secret == user.accessToken)

    /** A user not yet verified; one known by e-mail only gets a new number from the server. */
    private fun newUser(userId: String?, email: String?): User {
        val id = userId?.let { key(it) }.orEmpty()
        val mail = email?.let { key(it) }?.takeIf { it.isNotEmpty() } ?: id.takeIf { it.contains('@') }
        val number = id.takeIf { it.isNotEmpty() && it.all { c -> c.isDigit() } } ?: newNumber()
        return User(number, mail).also { users.add(it) }
    }

    private fun newNumber(): String {
        var number: String
        do {
            number = "999" + (100000000 + random.nextInt(900000000))
        } while (users.any { it.number == number })
        return number
    }

    private fun countryName() = Locale("", country).getDisplayCountry(Locale.ENGLISH)

    private fun key(userIdOrEmail: String) = userIdOrEmail.trim().removePrefix("+").lowercase(Locale.ROOT)

    private fun ok(body: Any?) = Answer(true, body, null)

    private fun fail(message: String) = Answer(false, null, message)

    /** The top-level fields of a JSON object body, as text. */
    private fun parseJson(text: String): Map<String, String> =
        JsonParser.parseString(text).asJsonObject.entrySet().associate { (name, value) ->
            name to (if (value.isJsonPrimitive) value.asString else value.toString())
        }

    private fun parse(text: String?): Map<String, String> =
        text.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val name = it.substringBefore('=')
            val value = if (it.contains('=')) it.substringAfter('=') else ""
            URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
}
