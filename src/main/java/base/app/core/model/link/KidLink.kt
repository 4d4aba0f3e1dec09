package base.app.core.model.link

import com.app.core.model.profile.relationship.RelationshipType

/** A child linked to an adult, as the server lists them. */
data class KidLink(val adultId: Long, val kid: Kid, val relationship: RelationshipType) {
    data class Kid(val id: Long, val name: String)
}
