package us.evnovik.lisa.endpoint.storage

import android.content.Context
import us.evnovik.lisa.endpoint.models.OwnerRegistry
import us.evnovik.lisa.endpoint.models.OwnerRow

/** The seeded owner rows with their enrolled flags, which persist in SharedPreferences. */
class OwnerRegistryStore(context: Context) {
    private val prefs = context.getSharedPreferences("owner_registry", Context.MODE_PRIVATE)

    fun loadOwners(): List<OwnerRow> =
        OwnerRegistry.seed().map { it.copy(enrolled = prefs.getBoolean(it.ownerId, false)) }

    fun find(ownerId: String): OwnerRow? =
        loadOwners().find { it.ownerId == OwnerRegistry.normalizeOwnerId(ownerId) }

    fun markEnrolled(ownerId: String) {
        prefs.edit().putBoolean(OwnerRegistry.normalizeOwnerId(ownerId), true).apply()
    }

    fun anyEnrolled(): Boolean = loadOwners().any { it.enrolled }

    /** First owner in seed order that is not enrolled yet. */
    fun nextOwnerToEnroll(): OwnerRow? = loadOwners().firstOrNull { !it.enrolled }
}
