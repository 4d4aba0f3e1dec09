package com.seldeza.seldeza.data.model

import d.a.a.j0.z.SkillProficiencyDetails

/** A topic of the selected child's level or syllabus, with its skills and their proficiencies. */
data class Topic(val topic: Info, val skills: List<SkillProficiencyDetails>) {
    /** The topic itself; hots marks a higher-order-thinking topic. */
    data class Info(val id: Long, val name: String, val hots: Boolean)
}
