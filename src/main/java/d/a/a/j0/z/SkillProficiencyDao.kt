package d.a.a.j0.z

import android.database.Cursor
import androidx.room.RoomDatabase
import app.common.core.model.skill.SkillProficiencies
import d.a.a.j0.a0.SkillProficiency

/** The skills and the children's proficiencies in them, kept in Room's skills and skill_proficiencies tables. */
class SkillProficiencyDao(val db: RoomDatabase) {
    /** Stores the skills and proficiencies in one transaction (so observers see one change); not on the main thread. */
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

    /** The row under the cursor, read by the column names of the skill query. */
    fun read(c: Cursor) = SkillProficiencyDetails(
        c.getLong(c.getColumnIndexOrThrow("kid_id")),
        c.getLong(c.getColumnIndexOrThrow("skill_id")),
        c.getString(c.getColumnIndexOrThrow("name")),
        c.getFloat(c.getColumnIndexOrThrow("national_average")),
        c.getInt(c.getColumnIndexOrThrow("national_student_number")),
        c.getFloat(c.getColumnIndexOrThrow("proficiency")),
        SkillProficiencies.Level.values()[c.getInt(c.getColumnIndexOrThrow("proficiency_level"))],
        c.getShort(c.getColumnIndexOrThrow("high_score_level")).let { v -> SkillProficiency.Level.values().first { it.value == v } },
        c.getLong(c.getColumnIndexOrThrow("sample_question_id"))
    )
}
