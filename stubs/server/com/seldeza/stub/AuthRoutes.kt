// Part of the stub server (see StubServer.kt): sign-in, one-time codes, sign-up, relationships.
// It stands in for the sign-in service too: codes are issued per phone number into the state's
// `otps` (tests read them there) and each is used up by its first right check, but for a new
// number's verify, which leaves it for the sign-up.
package com.seldeza.stub

import org.json.JSONArray
import org.json.JSONObject
import kotlin.random.Random

fun StubServer.authRoutes() {
    fun issueCode(phone: String): JSONObject {
        if (phone.isEmpty()) throw StubServer.Failure("ER009", "Enter a phone number.")
        remove("otps") { it.getString("phone") == phone }
        array("otps").put(JSONObject().put("phone", phone).put("code", (100000 + Random.nextInt(900000)).toString()))
        return JSONObject().put("phone", phone)
    }

    fun useCode(phone: String, code: String, useUp: Boolean = true) {
        val otp = find("otps", "phone", phone)
        if (otp == null || otp.getString("code") != code) throw StubServer.Failure("ER003", "The code is wrong or has expired.")
        if (useUp) remove("otps") { it.getString("phone") == phone }
    }

    fun session(adult: JSONObject) = JSONObject().put("token", newSession(adult.getLong("id"))).put("adultId", adult.getLong("id"))

    route("POST", "/auth/signin", signedIn = false) { req ->
        val adult = objects("adults").firstOrNull {
            it.getString("userId") == req.body.optString("userId") && it.getString("password") == req.body.optString("password")
        } ?: throw StubServer.Failure("ER002", "The user ID or password is wrong.")
        session(adult)
    }

    route("POST", "/auth/codes", signedIn = false) { req -> issueCode(req.body.optString("phone")) }

    // A known number signs its parent in; a new one is only confirmed, for signing up.
    route("POST", "/auth/codes/verify", signedIn = false) { req ->
        val phone = req.body.optString("phone")
        val adult = find("adults", "phone", phone)
        useCode(phone, req.body.optString("code"), adult != null)
        adult?.let { session(it) } ?: JSONObject().put("phone", phone)
    }

    route("POST", "/auth/signup/codes", signedIn = false) { req ->
        val phone = req.body.optString("phone")
        if (find("adults", "phone", phone) != null) throw StubServer.Failure("ER010", "This phone number already has an account.")
        issueCode(phone)
    }

    route("POST", "/auth/signup", signedIn = false) { req ->
        val body = req.body
        if (find("adults", "userId", body.optString("userId")) != null) throw StubServer.Failure("ER011", "This user ID is taken.")
        useCode(body.optString("phone"), body.optString("code"))
        val adult = JSONObject().put("id", nextId("adults")).put("userId", body.optString("userId"))
            .put("password", body.optString("password")).put("phone", body.optString("phone")).put("email", body.optString("email"))
        array("adults").put(adult)
        session(adult)
    }

    route("GET", "/auth/profile") { req ->
        val adult = find("adults", "id", req.adultId!!)!!
        val kids = objects("links").filter { it.getLong("adultId") == req.adultId }.map { link ->
            val kid = find("kids", "id", link.getLong("kidId"))!!
            JSONObject().put("id", kid.getLong("id")).put("name", kid.getString("name"))
        }
        JSONObject().put("phone", adult.optString("phone")).put("kids", JSONArray(kids))
    }

    route("POST", "/auth/phone") { req ->
        val phone = req.body.optString("phone")
        if (objects("adults").any { it.optString("phone") == phone && it.getLong("id") != req.adultId })
            throw StubServer.Failure("ER010", "This phone number already has an account.")
        useCode(phone, req.body.optString("code"))
        find("adults", "id", req.adultId!!)!!.put("phone", phone)
        JSONObject().put("phone", phone)
    }

    route("POST", "/auth/relationships") { req ->
        val link = link(req.adultId, req.body.optLong("kidId"))
            ?: throw StubServer.Failure("ER005", "This child is not linked to you.", 404)
        val relationship = req.body.optInt("relationship")
        if (relationship !in 1..3) throw StubServer.Failure("ER007", "Choose a relationship.")
        link.put("relationship", relationship)
        JSONObject().put("kidId", link.getLong("kidId")).put("relationship", relationship)
    }
}
