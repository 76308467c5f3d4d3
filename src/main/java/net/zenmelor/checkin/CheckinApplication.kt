package net.zenmelor.checkin

import android.app.Application
import android.os.Build
import java.time.ZoneId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import net.zenmelor.core.auth.TokenStore
import net.zenmelor.core.checkin.CheckinApi
import net.zenmelor.core.checkin.CheckinMe
import net.zenmelor.core.net.ApiClient

class CheckinApplication : Application() {
    lateinit var tokens: TokenStore
        private set
    lateinit var api: CheckinApi
        private set

    // Cache the token in memory so API calls don't read the token store each time.
    @Volatile private var cachedToken: String? = null
    /**
     * Separates "never read" from "read and empty", so a signed-out app doesn't query the store on
     * every call.
     */
    @Volatile private var tokenLoaded = false

    override fun onCreate() {
        super.onCreate()
        tokens = TokenStore(this, "checkin")
        // The system property checkin.baseUrl points the app at another server (the stub in stubs/).
        api = CheckinApi(ApiClient(System.getProperty("checkin.baseUrl") ?: "https://checkin.example/checkin/api/v1", { token() }))
        // Gym branding is restored only alongside a stored token; a signed-out start keeps the
        // blank GymInfo.
        if (token() != null) {
            _gym.value = GymInfo(
                name = tokens.getExtra(KEY_NAME),
                accent = tokens.getExtra(KEY_ACCENT),
                demo = tokens.getExtra(KEY_DEMO) == "1",
                timezone = tokens.getExtra(KEY_TZ),
            )
        }
    }

    fun token(): String? {
        if (!tokenLoaded) { cachedToken = tokens.get(); tokenLoaded = true }
        return cachedToken
    }

    fun saveToken(token: String) {
        tokens.set(token)
        cachedToken = token
        tokenLoaded = true
    }

    fun clearSession() {
        tokens.clear()
        cachedToken = null
        // Stays true so token() reports null after sign-out without rereading the store.
        tokenLoaded = true
        _gym.value = GymInfo()
    }

    /**
     * Property initialisers run at construction, before onCreate, so _gym already exists when
     * onCreate restores it.
     */
    private val _gym = MutableStateFlow(GymInfo())
    val gym: StateFlow<GymInfo> = _gym.asStateFlow()

    /** Called after a successful /me; publishes the gym's brand, demo flag and
     *  timezone, and persists them while signed in. */
    fun rememberMe(me: CheckinMe) {
        val info = GymInfo(
            name = me.business.name,
            accent = me.business.accent,
            demo = me.demo,
            timezone = me.business.timezone,
        )
        // Gym info is published and written only under a token, so a /me that lands after
        // sign-out doesn't bring the gym name/accent back.
        if (token() == null) return
        _gym.value = info
        tokens.setExtra(KEY_NAME, info.name)
        tokens.setExtra(KEY_ACCENT, info.accent)
        tokens.setExtra(KEY_DEMO, if (info.demo) "1" else "0")
        tokens.setExtra(KEY_TZ, info.timezone)
    }

    /** The gym's IANA zone (restored like demo/accent), falling back to the device
     *  zone. */
    val zone: ZoneId
        get() = _gym.value.timezone?.let { runCatching { ZoneId.of(it) }.getOrNull() } ?: ZoneId.systemDefault()

    /** The device name ("Pixel 8"): the model, prefixed by the maker unless the
     *  model already starts with it; trimmed and bounded by `.take(80)`. */
    val deviceName: String
        get() {
            // Only the first letter is uppercased, e.g. "google" becomes "Google"; a null maker
            // becomes "".
            val maker = (Build.MANUFACTURER ?: "").replaceFirstChar { it.uppercase() }
            val model = Build.MODEL ?: ""
            // "Google" with "Pixel 8" gives "Google Pixel 8"; model "Google Pixel" is kept whole.
            // An empty maker always matches, leaving the model alone.
            val name = if (model.startsWith(maker, ignoreCase = true)) model else "$maker $model"
            return name
                .trim()
                .ifEmpty { "Android" }
                .take(80)
        }

    private companion object {
        const val KEY_NAME = "gym_name"
        const val KEY_ACCENT = "gym_accent"
        const val KEY_DEMO = "demo"
        const val KEY_TZ = "gym_tz"
    }
}
