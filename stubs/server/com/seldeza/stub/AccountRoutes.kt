// Part of the stub server (see StubServer.kt): linked children, child accounts, QR links.
package com.seldeza.stub

import org.json.JSONArray
import org.json.JSONObject

fun StubServer.accountRoutes() {
    /** The signed-in adult's link to the kid of the path `/adults/{adult}/kids/{kid}`; another adult's kids are refused. */
    fun link(req: StubServer.Request): JSONObject =
        this.link(req.adultId, req.long(1))?.takeIf { req.long(0) == req.adultId }
            ?: throw StubServer.Failure("ER005", "This child is not linked to you.", 404)

    /** The linked kid's account, if the server lets the parent change it. */
    fun editableKid(req: StubServer.Request): JSONObject {
        val kid = find("kids", "id", link(req).getLong("kidId"))!!
        if (!kid.getBoolean("editable")) throw StubServer.Failure("ER006", "This account is changed through the contact page.", 403)
        return kid
    }

    route("GET", "/adults/{}/kids") { req ->
        if (req.long(0) != req.adultId) throw StubServer.Failure("ER005", "These are not your children.", 403)
        JSONArray(objects("links").filter { it.getLong("adultId") == req.adultId }.map { link ->
            val kid = find("kids", "id", link.getLong("kidId"))!!
            JSONObject().put("adultId", req.adultId).put("relationship", link.getInt("relationship"))
                .put("kid", JSONObject().put("id", kid.getLong("id")).put("name", kid.getString("name")))
        })
    }

    route("DELETE", "/adults/{}/kids/{}") { req ->
        link(req)
        remove("links") { it.getLong("adultId") == req.adultId && it.getLong("kidId") == req.long(1) }
        JSONObject().put("kidId", req.long(1))
    }

    route("GET", "/adults/{}/kids/{}") { req ->
        val kid = find("kids", "id", link(req).getLong("kidId"))!!
        JSONObject().put("id", kid.getLong("id")).put("name", kid.getString("name"))
            .put("loginId", kid.getString("loginId")).put("editable", kid.getBoolean("editable"))
    }

    route("POST", "/adults/{}/kids/{}/login-id") { req ->
        val kid = editableKid(req)
        val loginId = req.body.optString("loginId")
        if (loginId.isBlank()) throw StubServer.Failure("ER007", "Enter a login ID.")
        if (objects("kids").any { it.getString("loginId") == loginId && it !== kid }) throw StubServer.Failure("ER008", "This login ID is taken.")
        kid.put("loginId", loginId)
        JSONObject().put("loginId", loginId)
    }

    route("POST", "/adults/{}/kids/{}/password") { req ->
        val kid = editableKid(req)
        val password = req.body.optString("password")
        if (password.isBlank()) throw StubServer.Failure("ER007", "Enter a password.")
        kid.put("password", password)
        JSONObject().put("id", kid.getLong("id"))
    }
}
