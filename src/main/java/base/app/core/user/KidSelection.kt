package base.app.core.user

import com.app.core.model.profile.relationship.RelationshipType
import d.a.a.j0.Session

/**
 * The child chosen in LinkKidActivity: select() keeps it in the session and tells the listener,
 * which MainActivity sets while it shows the child's tabs.
 */
class KidSelection(private val session: Session) {
    var listener: ((kidId: Long) -> Unit)? = null

    fun select(kidId: Long, relationship: RelationshipType) {
        session.selectKid(kidId)
        listener?.invoke(kidId)
    }
}
