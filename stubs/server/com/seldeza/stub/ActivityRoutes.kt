// Part of the stub server (see StubServer.kt): daily summaries, aggregates, day breakdowns.
package com.seldeza.stub

import org.json.JSONArray
import org.json.JSONObject
import java.time.DayOfWeek
import java.time.LocalDate

fun StubServer.activityRoutes() {
    // The last 14 days, today first, with the questions attempted and answered correctly.
    route("GET", "/kids/{}/summaries") { req ->
        val results = dailyResults(linkedKid(req))
        val today = LocalDate.now()
        JSONArray((0L until 14L).map { total(today.minusDays(it), today.minusDays(it - 1), results) })
    }
    // The last 7 days, 5 weeks (from Monday) and 6 months, oldest first, each ending with the current one.
    route("GET", "/kids/{}/aggregates") { req ->
        val results = dailyResults(linkedKid(req))
        val today = LocalDate.now()
        val week = today.with(DayOfWeek.MONDAY)
        val month = today.withDayOfMonth(1)
        JSONObject()
            .put("daily", JSONArray((6L downTo 0L).map { total(today.minusDays(it), today.minusDays(it - 1), results) }))
            .put("weekly", JSONArray((4L downTo 0L).map { total(week.minusWeeks(it), week.minusWeeks(it - 1), results) }))
            .put("monthly", JSONArray((5L downTo 0L).map { total(month.minusMonths(it), month.minusMonths(it - 1), results) }))
    }
    // One day's breakdown (the day as an epoch day) with its totals and the stars they earn.
    route("GET", "/kids/{}/activities/{}") { req ->
        val items = dailyResults(linkedKid(req))[LocalDate.ofEpochDay(req.long(1))].orEmpty()
        val attempts = items.sumOf { it.getInt("attempts") }
        val correct = items.sumOf { it.getInt("correct") }
        val stars = when {
            attempts == 0 -> 0
            correct * 100 >= attempts * 90 -> 3
            correct * 100 >= attempts * 70 -> 2
            else -> 1
        }
        JSONObject()
            .put("activity", JSONObject().put("totalAttempts", attempts).put("numCorrect", correct).put("stars", stars))
            .put("breakdown", JSONArray(items))
    }
}

private fun StubServer.linkedKid(req: StubServer.Request): Long {
    val kidId = req.long(0)
    link(req.adultId, kidId)
        ?: throw StubServer.Failure("ERUKN", "This child is not linked to your account.", 403)
    return kidId
}

/** A child's results by day; each entry of `dailyResults` names its day as days before today. */
private fun StubServer.dailyResults(kidId: Long): Map<LocalDate, List<JSONObject>> {
    val today = LocalDate.now()
    return objects("dailyResults").filter { it.getLong("kidId") == kidId }
        .groupBy({ today.minusDays(it.getLong("daysAgo")) }) { entry ->
            entry.getJSONArray("items").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        }
        .mapValues { it.value.flatten() }
}

/** The totals of the days from [start] up to, not including, [end], under the start's epoch day. */
private fun total(start: LocalDate, end: LocalDate, results: Map<LocalDate, List<JSONObject>>): JSONObject {
    val items = results.filterKeys { it >= start && it < end }.values.flatten()
    return JSONObject().put("date", start.toEpochDay())
        .put("totalAttempts", items.sumOf { it.getInt("attempts") })
        .put("numCorrect", items.sumOf { it.getInt("correct") })
}
