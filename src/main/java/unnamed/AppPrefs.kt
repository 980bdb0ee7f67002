package unnamed

import android.content.Context
import android.content.SharedPreferences

/** The launcher's settings: rom_dir, bios_dir, bios_searched, selected_tab, save_dir. */
class AppPrefs(context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences("nebulos", Context.MODE_PRIVATE)

    fun romDir(): String? = prefs.getString("rom_dir", null)
}
