// Part of the stub server (see StubServer.kt): linking a child by the exchange key its QR code holds.
package com.seldeza.stub

import org.json.JSONObject

fun StubServer.qrRoutes() {
    route("POST", "/qr-links") { req ->
        val key = req.body.optString("exchangeKey").trim()
        if (key.isEmpty()) throw StubServer.Failure("ERQR005", "The QR code holds no key.")
        val kid = find("kids", "exchangeKey", key)
            ?: throw StubServer.Failure("ERQR001", "This QR code does not belong to a child.")
        val kidId = kid.getLong("id")
        if (link(req.adultId, kidId) != null)
            throw StubServer.Failure("ERQR002", "This child is already linked to you.")
        // A QR code carries no relationship: the parent is linked as the child's guardian.
        array("links").put(JSONObject().put("adultId", req.adultId).put("kidId", kidId).put("relationship", 3))
        JSONObject().put("kidId", kidId)
    }
}
