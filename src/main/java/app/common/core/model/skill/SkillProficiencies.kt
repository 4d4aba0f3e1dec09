package app.common.core.model.skill

/** Proficiency bands of a skill, from not yet attempted to mastered. */
class SkillProficiencies {
    enum class Level { INCOMPLETE, BEGINNING, DEVELOPING, COMPETENT, MASTERY }
}
