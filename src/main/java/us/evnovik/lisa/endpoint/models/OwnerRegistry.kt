package us.evnovik.lisa.endpoint.models

/** One owner of this endpoint, and whether BiosigVoice has enrolled their brain signals. */
data class OwnerRow(val ownerId: String, val enrolled: Boolean = false)

object OwnerRegistry {
    /** The owners this endpoint knows: the primary owner first, then the co-owner. */
    fun seed(): List<OwnerRow> = listOf(OwnerRow("alder"), OwnerRow("wren"))

    fun normalizeOwnerId(ownerId: String): String = ownerId.trim().lowercase()
}
