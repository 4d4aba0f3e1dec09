// Part of the stub server (see StubServer.kt): notifications, push tokens.
package com.seldeza.stub

import org.json.JSONArray
import org.json.JSONObject

fun StubServer.notificationRoutes() {
    // General notifications (kidId 0), newest first.
    route("GET", "/notifications") { _ -> notificationsOf(0L) }

    // Notifications about one of the parent's children, newest first.
    route("GET", "/kids/{}/notifications") { req ->
        val kidId = req.long(0)
        if (link(req.adultId, kidId) == null) {
            throw StubServer.Failure("ER003", "This child is not linked to your account.")
        }
        notificationsOf(kidId)
    }

    // A device's push token for the signed-in parent; a token moves to the parent who sends it last.
    route("POST", "/push-tokens") { req ->
        val token = req.body.optString("token").ifEmpty { throw StubServer.Failure("ERUKN", "The token is missing.") }
        remove("pushTokens") { it.getString("token") == token }
        array("pushTokens").put(JSONObject().put("adultId", req.adultId).put("token", token))
        JSONObject()
    }
}

private fun StubServer.notificationsOf(kidId: Long) =
    JSONArray(objects("notifications").filter { it.optLong("kidId") == kidId }.sortedByDescending { it.getString("date") })
