package com.common.ui.util

import com.app.core.model.profile.relationship.RelationshipType

/** The relationship with the given code, or null for a code no relationship has. */
fun byValue(value: Byte): RelationshipType? = RelationshipType.values().firstOrNull { it.value == value }
