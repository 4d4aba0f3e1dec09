package com.seldeza.seldeza.data.model

/** A syllabus whose topics a child can follow instead of a chosen level. */
data class Syllabus(val id: Long, val name: String)
