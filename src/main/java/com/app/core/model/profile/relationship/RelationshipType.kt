package com.app.core.model.profile.relationship

/** How a parent is related to a child; value is the code the server and intents carry. */
enum class RelationshipType(val value: Byte) {
    Father(1), Mother(2), Guardian(3)
}
