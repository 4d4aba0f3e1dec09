package com.seldeza.seldeza.data.model

import app.common.core.model.skill.SkillProficiencies.Level

/**
 * A proficiency at one level: of one topic, or of all the skills of a level. The percentages are
 * the shares of skills in the mastery, competent, developing and beginning bands, the order of
 * ProgressBarView's bars 1-4.
 */
data class TopicLevel(val level: Int, val name: String, val subtitle: String?, val skillLevels: List<Level>) {
    val percentages: List<Float>
        get() = listOf(Level.MASTERY, Level.COMPETENT, Level.DEVELOPING, Level.BEGINNING).map { band ->
            if (skillLevels.isEmpty()) 0f else skillLevels.count { it == band } / skillLevels.size.toFloat()
        }

    companion object {
        /** A topic at the current level: its name and its skills' bands. */
        fun of(topic: Topic, subtitle: String? = null) = TopicLevel(0, topic.topic.name, subtitle, topic.skills.map { it.proficiencyLevel })
    }
}
