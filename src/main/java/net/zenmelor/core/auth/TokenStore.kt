package net.zenmelor.core.auth

import android.content.Context

/** The session token and its extras, in the app's private preferences file [name]. */
class TokenStore(context: Context, name: String) {
    private val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun get(): String? = prefs.getString(KEY_TOKEN, null)

    fun set(token: String) {
        prefs.edit().putString(KEY_TOKEN, token).apply()
    }

    /** Drops the token and every extra. */
    fun clear() {
        prefs.edit().clear().apply()
    }

    fun getExtra(key: String): String? = prefs.getString(EXTRA + key, null)

    /** A null value removes the extra. */
    fun setExtra(key: String, value: String?) {
        prefs.edit().putString(EXTRA + key, value).apply()
    }

    private companion object {
        const val KEY_TOKEN = "token"
        const val EXTRA = "extra_"
    }
}
