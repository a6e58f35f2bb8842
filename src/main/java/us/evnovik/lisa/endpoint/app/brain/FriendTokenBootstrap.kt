package us.evnovik.lisa.endpoint.app.brain

import android.content.Context
import us.evnovik.lisa.endpoint.app.R

/** Saves the friend token this build was provisioned with, unless a token is stored already. */
object FriendTokenBootstrap {
    fun ensureTokenSaved(context: Context) {
        val store = OwnerTokenStore(context)
        val provisioned = context.getString(R.string.friend_token)
        if (store.token.isNullOrBlank() && provisioned.isNotBlank()) store.saveToken(provisioned)
    }
}
