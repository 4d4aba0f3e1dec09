package d.a.a.j0.z

import androidx.room.RoomSQLiteQuery
import java.util.concurrent.Callable

/**
 * Runs the skill query each time Room's invalidation tracker re-runs it: the first row, or null
 * when the child has no proficiency in the skill.
 */
class SkillProficiencyQuery(private val dao: SkillProficiencyDao, private val query: RoomSQLiteQuery) :
    Callable<SkillProficiencyDetails> {
    override fun call(): SkillProficiencyDetails? = dao.db.query(query).use { if (it.moveToFirst()) dao.read(it) else null }

    /** The query is re-run on every change, so it goes back to Room's pool with this object, as Room's own code does. */
    protected fun finalize() = query.release()
}
