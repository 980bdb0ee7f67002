package unnamed

import android.content.Context
import android.content.SharedPreferences

/**
 * The launcher's settings: rom_dir, bios_dir, bios_searched, selected_tab, save_dir, and the app
 * drawer's pinned_apps, hidden_apps, app_columns and app_order (components as flattened strings).
 */
class AppPrefs(context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences("nebulos", Context.MODE_PRIVATE)

    fun romDir(): String? = prefs.getString("rom_dir", null)

    fun pinnedApps(): Set<String> = prefs.getStringSet("pinned_apps", null).orEmpty()

    fun hiddenApps(): Set<String> = prefs.getStringSet("hidden_apps", null).orEmpty()

    fun appColumns(): Int = prefs.getInt("app_columns", 4)

    fun appOrder(): List<String> = prefs.getString("app_order", null)?.split('\n').orEmpty()
}
