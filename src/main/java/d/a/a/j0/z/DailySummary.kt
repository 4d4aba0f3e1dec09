package d.a.a.j0.z

/** One day of a child's activity: the day (epoch day), the questions attempted and answered correctly. */
data class DailySummary(val date: Int, val totalAttempts: Int, val numCorrect: Int)
