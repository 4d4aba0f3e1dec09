package d.a.a.j0.z

import android.database.Cursor
import androidx.room.RoomDatabase
import app.common.core.model.skill.SkillProficiencies
import d.a.a.j0.a0.SkillProficiency

/** The skills and the children's proficiencies in them, kept in Room's skills and skill_proficiencies tables. */
class SkillProficiencyDao(val db: RoomDatabase) {
    /** Stores the skills and proficiencies in one transaction (one change for observers); not on the main thread. */
    fun save(skills: List<SkillProficiencyDetails>) = db.runInTransaction(Runnable {
        val sql = db.openHelper.writableDatabase
        for (s in skills) {
            sql.execSQL(
                "INSERT OR REPLACE INTO skills (id, name, national_average, national_student_number, sample_question_id) VALUES (?, ?, ?, ?, ?)",
                arrayOf<Any>(s.skillId, s.name, s.nationalAverage, s.nationalStudentNumber, s.sampleQuestionId)
            )
            sql.execSQL(
                "INSERT OR REPLACE INTO skill_proficiencies (kid_id, skill_id, proficiency, proficiency_level, high_score_level) VALUES (?, ?, ?, ?, ?)",
                arrayOf<Any>(s.kidId, s.skillId, s.proficiency, s.proficiencyLevel.ordinal, s.highScoreLevel.value)
            )
        }
    })

    /** A row of the skill query, whose columns come in SkillProficiencyDetails' order. */
    fun read(c: Cursor) = SkillProficiencyDetails(
        c.getLong(0), c.getLong(1), c.getString(2), c.getFloat(3), c.getInt(4), c.getFloat(5),
        SkillProficiencies.Level.values()[c.getInt(6)], SkillProficiency.Level.values().first { it.value == c.getShort(7) }, c.getLong(8)
    )
}
