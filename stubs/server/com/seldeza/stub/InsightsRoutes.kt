// Part of the stub server (see StubServer.kt): topics, skills, syllabi, homework.
package com.seldeza.stub

import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate
import java.time.format.DateTimeParseException

fun StubServer.insightsRoutes() {
    route("GET", "/kids/{}/levels/{}/topics") { req -> topics(req.adultId!!, req.long(0), req.param(1).toInt()) }
    route("POST", "/kids/{}/level") { req ->
        val settings = kidInsights(req.adultId!!, req.long(0))
        val level = req.body.getInt("level")
        if (objects("skills").none { it.getInt("level") == level }) throw StubServer.Failure("ERGMAPI003", "There is no level $level.")
        settings.put("level", level)
        topics(req.adultId, req.long(0), 0)
    }
    route("POST", "/kids/{}/syllabus") { req ->
        val settings = kidInsights(req.adultId!!, req.long(0))
        val syllabusId = req.body.getLong("syllabusId")
        find("syllabi", "id", syllabusId) ?: throw StubServer.Failure("ERGMAPI003", "There is no such syllabus.")
        settings.put("syllabusId", syllabusId)
        topics(req.adultId, req.long(0), 0)
    }
    route("GET", "/syllabi") { array("syllabi") }
    route("GET", "/questions/{}") { req ->
        val question = find("questions", "id", req.long(0)) ?: throw StubServer.Failure("ERGMAPI002", "No such question.", 404)
        JSONObject().put("html", question.getString("html"))
    }
    route("POST", "/kids/{}/homework") { req ->
        kidInsights(req.adultId!!, req.long(0))
        val skillId = req.body.getLong("skillId")
        find("skills", "id", skillId) ?: throw StubServer.Failure("ERGMAPI003", "There is no such skill.")
        val details = req.body.optString("details")
        if (details.isBlank()) throw StubServer.Failure("ERGMAPI004", "Say what the homework is.")
        val dueDate = try {
            LocalDate.parse(req.body.getString("dueDate"))
        } catch (e: DateTimeParseException) {
            throw StubServer.Failure("ERGMAPI004", "The due date is not a date.")
        }
        if (dueDate.isBefore(LocalDate.now())) throw StubServer.Failure("ERGMAPI004", "The due date has passed.")
        val id = nextId("homework")
        array("homework").put(
            JSONObject().put("id", id).put("kidId", req.long(0)).put("skillId", skillId).put("details", details)
                .put("dueDate", dueDate.toString()).put("adultId", req.adultId)
        )
        JSONObject().put("id", id)
    }
}

/** The insights settings of a child linked to the adult. */
private fun StubServer.kidInsights(adultId: Long, kidId: Long): JSONObject {
    if (objects("links").none { it.getLong("adultId") == adultId && it.getLong("kidId") == kidId }) {
        throw StubServer.Failure("ERGMAPI001", "This child is not linked to your account.")
    }
    return find("kidInsights", "kidId", kidId) ?: JSONObject().put("kidId", kidId).put("level", 0).put("levelSelection", true)
        .also { array("kidInsights").put(it) }
}

/**
 * The child's topics: with level selection those with skills at the level (0: the child's
 * level), else those of the child's syllabus with all their skills; each skill with the child's
 * proficiency, and every level with the child's proficiency and high-score levels in its skills.
 */
private fun StubServer.topics(adultId: Long, kidId: Long, requested: Int): JSONObject {
    val settings = kidInsights(adultId, kidId)
    val levelSelection = settings.getBoolean("levelSelection")
    val level = if (requested != 0) requested else settings.optInt("level")
    val syllabusId = settings.optLong("syllabusId", 0)
    fun proficiency(skill: JSONObject) = objects("proficiencies").firstOrNull { it.getLong("kidId") == kidId && it.getLong("skillId") == skill.getLong("id") }
        ?: JSONObject().put("proficiency", 0).put("proficiencyLevel", 0).put("highScoreLevel", 0)
    val topics = JSONArray()
    for (topic in objects("topics")) {
        if (!levelSelection && topic.getLong("syllabusId") != syllabusId) continue
        val skills = objects("skills").filter { it.getLong("topicId") == topic.getLong("id") && (!levelSelection || it.getInt("level") == level) }
        if (skills.isEmpty()) continue
        val skillArray = JSONArray()
        for (skill in skills) {
            val p = proficiency(skill)
            skillArray.put(JSONObject(skill.toString()).put("proficiency", p.getDouble("proficiency"))
                .put("proficiencyLevel", p.getInt("proficiencyLevel")).put("highScoreLevel", p.getInt("highScoreLevel")))
        }
        topics.put(JSONObject().put("id", topic.getLong("id")).put("name", topic.getString("name")).put("hots", topic.getBoolean("hots")).put("skills", skillArray))
    }
    val levels = JSONArray()
    for (l in objects("skills").map { it.getInt("level") }.distinct().sorted()) {
        val ps = objects("skills").filter { it.getInt("level") == l }.map { proficiency(it) }
        levels.put(JSONObject().put("level", l).put("proficiencyLevels", JSONArray(ps.map { it.getInt("proficiencyLevel") }))
            .put("highScoreLevels", JSONArray(ps.map { it.getInt("highScoreLevel") })))
    }
    return JSONObject().put("level", level).put("levelSelection", levelSelection)
        .put("syllabus", find("syllabi", "id", syllabusId) ?: JSONObject.NULL).put("levels", levels).put("topics", topics)
}
