/*
 * Keeps the theme mode in private preferences, stored by its enum name, and mirrors it in one
 * shared in-memory StateFlow. flow loads the saved mode on first use, and set writes the new mode
 * and then updates the flow.
 */
package ma.solutions99.fieldscan.next.ui.theme

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// Theme persistence (a SharedPreferences string). A StateFlow keeps observers
// synchronized with the latest stored mode.
object ThemePrefs {
    private const val FILE = "fieldscan-next-ui"
    private const val KEY = "theme"

    private val state = MutableStateFlow<ThemeMode?>(null)

    fun flow(context: Context): StateFlow<ThemeMode?> {
        // Null means the mode has not been loaded yet, so later calls skip the read.
        if (state.value == null) state.value = read(context)
        return state
    }

    fun read(context: Context): ThemeMode {
        val raw = context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY, null)
        // A missing or unrecognized stored name falls back to LIGHT instead of throwing.
        return raw?.let { runCatching { ThemeMode.valueOf(it) }.getOrNull() } ?: ThemeMode.LIGHT
    }

    fun set(
        context: Context,
        mode: ThemeMode,
    ) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(KEY, mode.name).apply()
        state.value = mode
    }
}
