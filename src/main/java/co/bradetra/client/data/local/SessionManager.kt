/*
 * Keeps the client's login session. The token sits in one process-wide field shared by every
 * instance, and it is also written to private preferences only when remember is set, so only then
 * does it survive a restart. clear() empties both the field and the preferences.
 */
package co.bradetra.client.data.local

import android.content.Context
import android.content.SharedPreferences

class SessionManager(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("safe_driver_client_session", Context.MODE_PRIVATE)

    /**
     * The in-memory token is set first, so getToken answers at once whatever remember is. With
     * remember false, any token persisted earlier is removed, so after a restart getToken returns
     * null.
     */
    fun saveToken(token: String, remember: Boolean) {
        runtimeToken = token
        prefs.edit().putBoolean(KEY_REMEMBER, remember).apply()
        if (remember) {
            prefs.edit().putString(KEY_TOKEN, token).apply()
        } else {
            prefs.edit().remove(KEY_TOKEN).apply()
        }
    }

    fun saveCredentials(telefon: String, remember: Boolean) {
        // Only the phone is remembered; the password is never stored (the remembered token keeps
        // the session), and one stored before is removed.
        val edit = prefs.edit().putBoolean(KEY_REMEMBER, remember).remove(KEY_LOZINKA)
        if (remember) {
            edit.putString(KEY_TELEFON, telefon)
        } else {
            edit.remove(KEY_TELEFON)
        }
        edit.apply()
    }

    /**
     * The in-memory token wins. After a process restart it is null, so only a token saved with
     * remember true comes back.
     */
    fun getToken(): String? = runtimeToken ?: prefs.getString(KEY_TOKEN, null)
    fun getRemembered(): Boolean = prefs.getBoolean(KEY_REMEMBER, false)
    fun getRememberedTelefon(): String = prefs.getString(KEY_TELEFON, "") ?: ""
    fun getRememberedLozinka(): String = prefs.getString(KEY_LOZINKA, "") ?: ""

    fun clear() {
        runtimeToken = null
        prefs.edit().clear().apply()
    }

    companion object {
        // The token of this process, remembered or not: every SessionManager reads the same one.
        @Volatile private var runtimeToken: String? = null
        private const val KEY_TOKEN = "token"
        private const val KEY_REMEMBER = "remember"
        private const val KEY_TELEFON = "telefon"
        private const val KEY_LOZINKA = "lozinka"
    }
}
