package d.a.a.j0.z

import app.common.core.model.skill.SkillProficiencies
import d.a.a.j0.a0.SkillProficiency

/**
 * A skill with a child's proficiency in it: a row of skills joined with skill_proficiencies.
 * proficiency is a percentage; nationalAverage the national students' average percentage.
 */
data class SkillProficiencyDetails(
    val kidId: Long,
    val skillId: Long,
    val name: String,
    val nationalAverage: Float,
    val nationalStudentNumber: Int,
    val proficiency: Float,
    val proficiencyLevel: SkillProficiencies.Level,
    val highScoreLevel: SkillProficiency.Level,
    val sampleQuestionId: Long
)
