// Part of the stub server (see StubServer.kt): topics, skills, syllabi, homework.
package com.seldeza.stub

import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate

fun StubServer.insightsRoutes() {
    route("GET", "/kids/{}/levels/{}/topics") { req -> topics(req.adultId!!, req.long(0), req.param(1).toInt()) }
    route("POST", "/kids/{}/level") { req ->
        val level = req.body.getInt("level")
        if (objects("skills").none { it.getInt("level") == level }) throw StubServer.Failure("ERGMAPI003", "There is no level $level.")
        kidInsights(req.adultId!!, req.long(0)).put("level", level)
        topics(req.adultId, req.long(0), 0)
    }
    route("POST", "/kids/{}/syllabus") { req ->
        val id = req.body.getLong("syllabusId")
        find("syllabi", "id", id) ?: throw StubServer.Failure("ERGMAPI003", "There is no such syllabus.")
        kidInsights(req.adultId!!, req.long(0)).put("syllabusId", id)
        topics(req.adultId, req.long(0), 0)
    }
    route("GET", "/syllabi") { array("syllabi") }
    route("GET", "/questions/{}") { req ->
        val question = find("questions", "id", req.long(0)) ?: throw StubServer.Failure("ERGMAPI002", "No such question.", 404)
        JSONObject().put("html", question.getString("html"))
    }
    route("POST", "/kids/{}/homework") { req ->
        kidInsights(req.adultId!!, req.long(0))
        val homework = JSONObject(req.body.toString()).put("id", nextId("homework")).put("kidId", req.long(0)).put("adultId", req.adultId)
        find("skills", "id", homework.getLong("skillId")) ?: throw StubServer.Failure("ERGMAPI003", "There is no such skill.")
        if (homework.optString("details").isBlank()) throw StubServer.Failure("ERGMAPI004", "Say what the homework is.")
        if (LocalDate.parse(homework.getString("dueDate")) < LocalDate.now()) throw StubServer.Failure("ERGMAPI004", "The due date has passed.")
        array("homework").put(homework)
        JSONObject().put("id", homework.getLong("id"))
    }
}

/** The insights settings of a child linked to the adult (a child without any chooses a level). */
private fun StubServer.kidInsights(adultId: Long, kidId: Long): JSONObject {
    if (link(adultId, kidId) == null) {
        throw StubServer.Failure("ERGMAPI001", "This child is not linked to your account.")
    }
    return find("kidInsights", "kidId", kidId)
        ?: JSONObject().put("kidId", kidId).put("level", 0).put("levelSelection", true).also { array("kidInsights").put(it) }
}

/**
 * The child's topics: with level selection those with skills at the level (0: the child's level),
 * else those of the child's syllabus with all their skills, each skill with the child's
 * proficiency; and each level with the child's proficiency and high-score levels in its skills.
 */
private fun StubServer.topics(adultId: Long, kidId: Long, requested: Int): JSONObject {
    val settings = kidInsights(adultId, kidId)
    val levelSelection = settings.getBoolean("levelSelection")
    val level = if (requested != 0) requested else settings.optInt("level")
    val syllabusId = settings.optLong("syllabusId")
    fun withProficiency(skill: JSONObject): JSONObject {
        val p = objects("proficiencies").firstOrNull { it.getLong("kidId") == kidId && it.getLong("skillId") == skill.getLong("id") }
        return JSONObject(skill.toString()).put("proficiency", p?.getDouble("proficiency") ?: 0.0)
            .put("proficiencyLevel", p?.getInt("proficiencyLevel") ?: 0).put("highScoreLevel", p?.getInt("highScoreLevel") ?: 0)
    }
    val topics = objects("topics").filter { levelSelection || it.getLong("syllabusId") == syllabusId }.mapNotNull { topic ->
        val skills = objects("skills").filter { it.getLong("topicId") == topic.getLong("id") && (!levelSelection || it.getInt("level") == level) }
        if (skills.isEmpty()) null else JSONObject(topic.toString()).put("skills", JSONArray(skills.map(::withProficiency)))
    }
    val levels = objects("skills").groupBy { it.getInt("level") }.toSortedMap().map { (l, skills) ->
        val ps = skills.map(::withProficiency)
        JSONObject().put("level", l).put("proficiencyLevels", JSONArray(ps.map { it.getInt("proficiencyLevel") }))
            .put("highScoreLevels", JSONArray(ps.map { it.getInt("highScoreLevel") }))
    }
    return JSONObject().put("level", level).put("levelSelection", levelSelection).put("levels", JSONArray(levels))
        .put("syllabus", find("syllabi", "id", syllabusId) ?: JSONObject.NULL).put("topics", JSONArray(topics))
}
