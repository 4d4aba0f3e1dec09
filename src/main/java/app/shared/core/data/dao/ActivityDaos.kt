/*
 * Reads and writes a child's daily activity, its per-item breakdown and the breakdown's load time
 * with raw SQL on one RoomDatabase. Each getter wraps its query in the invalidation tracker's
 * LiveData, so the query reruns when its single table is reported changed. A getter yields null,
 * or an empty list, where no row matches the kid and day. Each writer runs execSQL on the writable
 * database.
 */
package app.shared.core.data.dao

import androidx.lifecycle.LiveData
import androidx.room.RoomDatabase
import app.shared.core.data.entities.Activity
import app.shared.core.data.entities.ActivityItem

/** The activity detail's DAOs, over the database's activities, activity_breakdown and activity_timestamps tables. */
class ActivityDaos(val db: RoomDatabase) {
    val activityDao = ActivityDao(db)
    val breakdownDao = BreakdownDao(db)
    val timestampDao = TimestampDao(db)
}

class ActivityDao(private val db: RoomDatabase) {
    fun getActivity(kidId: Long, day: Int): LiveData<Activity?> =
        db.invalidationTracker.createLiveData(arrayOf("activities"), false) {
            db.query("SELECT total_attempts, num_correct, stars FROM activities WHERE kid_id = ? AND day = ?", arrayOf<Any>(kidId, day)).use {
                // Only the first matching row is read, and the column indexes follow the order of
                // the SELECT.
                if (it.moveToFirst()) Activity(kidId, day, it.getInt(0), it.getInt(1), it.getInt(2)) else null
            }
        }

    /**
     * An existing row that clashes with a unique key of activities is replaced rather than making
     * the insert fail.
     */
    fun insert(activity: Activity) = db.openHelper.writableDatabase.execSQL(
        "INSERT OR REPLACE INTO activities (kid_id, day, total_attempts, num_correct, stars) VALUES (?, ?, ?, ?, ?)",
        arrayOf<Any>(activity.kidId, activity.day, activity.totalAttempts, activity.numCorrect, activity.stars))
}

class BreakdownDao(private val db: RoomDatabase) {
    fun getBreakDownAsActivityItems(kidId: Long, day: Int): LiveData<List<ActivityItem>> =
        db.invalidationTracker.createLiveData(arrayOf("activity_breakdown"), false) {
            db.query("SELECT name, attempts, correct FROM activity_breakdown WHERE kid_id = ? AND day = ? ORDER BY position", arrayOf<Any>(kidId, day)).use {
                val items = ArrayList<ActivityItem>()
                // Rows come back in position order, so the list matches the order in which replace
                // stored them.
                while (it.moveToNext()) items += ActivityItem(it.getString(0), it.getInt(1), it.getInt(2))
                items
            }
        }

    /** Puts [items] in place of the day's breakdown. */
    fun replace(kidId: Long, day: Int, items: List<ActivityItem>) {
        val sql = db.openHelper.writableDatabase
        // Clearing first removes rows past the new list's end, and an empty items leaves the day
        // with no breakdown.
        sql.execSQL("DELETE FROM activity_breakdown WHERE kid_id = ? AND day = ?", arrayOf<Any>(kidId, day))
        // Positions are list indexes counted from 0, so [a, b] is stored as 0 and 1, which
        // getBreakDownAsActivityItems sorts on.
        items.forEachIndexed { position, item ->
            sql.execSQL("INSERT INTO activity_breakdown (kid_id, day, position, name, attempts, correct) VALUES (?, ?, ?, ?, ?, ?)",
                arrayOf<Any>(kidId, day, position, item.name, item.attempts, item.correct))
        }
    }
}

/** When each day's breakdown was last loaded from the server (epoch milliseconds). */
class TimestampDao(private val db: RoomDatabase) {
    fun getTimestamp(kidId: Long, day: Int): LiveData<Long?> =
        db.invalidationTracker.createLiveData(arrayOf("activity_timestamps"), false) {
            db.query("SELECT timestamp FROM activity_timestamps WHERE kid_id = ? AND day = ?", arrayOf<Any>(kidId, day)).use {
                if (it.moveToFirst()) it.getLong(0) else null
            }
        }

    fun setTimestamp(kidId: Long, day: Int, timestamp: Long) = db.openHelper.writableDatabase.execSQL(
        "INSERT OR REPLACE INTO activity_timestamps (kid_id, day, timestamp) VALUES (?, ?, ?)", arrayOf<Any>(kidId, day, timestamp))
}
