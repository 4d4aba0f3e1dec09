package base.app.core.model.account.relation

/** A relationship the parent can pick for a new child; type is RelationshipType's value. */
class RelationshipOption(val type: Byte)
