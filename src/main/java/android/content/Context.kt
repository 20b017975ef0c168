/*
 * Stands in for the Android context on the desktop JVM. It roots file, cache and preference
 * storage under one per-user directory, which is created when the object is built. Preferences
 * come from a cache of JsonPrefs instances shared by the whole process.
 */
package android.content

import java.io.File

/**
 * Shim für die Desktop-JVM: minimaler Ersatz für android.content.Context.
 */
open class Context {
    /** Benutzerverzeichnis der App (plattformunabhängiger „dataDir“ für Prefs und Cache). */
    val dataDir: File = File(System.getenv("APPDATA") ?: System.getProperty("user.home"), "SeltatorPlayer").also { it.mkdirs() }

    /** Auf JVM: das Context selbst. */
    open val applicationContext: Context get() = this

    /** Ersatz für context.filesDir. */
    val filesDir: File get() = File(dataDir, "files").also { it.mkdirs() }

    /** Ersatz für context.cacheDir. */
    val cacheDir: File get() = File(dataDir, "cache").also { it.mkdirs() }

    /** Auf der JVM gibt es keinen ContentResolver. */
    val contentResolver: Any? = null

    /**
     * SharedPreferences mit JSON-Backend (eine Datei pro Prefs-Name unter dataDir/prefs).
     * Werte persistieren so sitzungsübergreifend; [mode] wird ignoriert.
     */
    fun getSharedPreferences(name: String, mode: Int): SharedPreferences = synchronized(prefs) {
        // getOrPut runs under the lock, so each name's file is read only once and every caller
        // gets the same instance.
        prefs.getOrPut(name) {
            JsonPrefs(File(File(dataDir, "prefs").apply { mkdirs() }, "$name.json"))
        }
    }

    companion object {
        const val MODE_PRIVATE: Int = 0
        /**
         * This map lives in the companion, so all Context objects share one JsonPrefs per name
         * instead of holding separate maps over the same file.
         */
        private val prefs = HashMap<String, SharedPreferences>()
    }
}
