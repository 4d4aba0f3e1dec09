package app.shared.core.data.entities

/** A child's activity on one day (epoch day): questions attempted, answered correctly, stars earned. Row of `activities`. */
data class Activity(val kidId: Long, val day: Int, val totalAttempts: Int, val numCorrect: Int, val stars: Int)

/** One entry of a day's breakdown: what was practised, questions attempted and answered correctly. Row of `activity_breakdown`. */
data class ActivityItem(val name: String, val attempts: Int, val correct: Int)
