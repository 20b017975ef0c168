/*
 * Stands in for the Android context on the desktop JVM. It roots file, cache and preference
 * storage under one per-user directory, which is created when the object is built. Preferences
 * come from a cache of JsonPrefs instances shared by the whole process.
 */
package android.content

import java.io.File

/**
 * Masaüstü JVM için android.content.Context'in en küçük karşılığı.
 */
open class Context {
    /** Uygulamanın kullanıcı klasörü (Prefs ve önbellek için platformdan bağımsız "dataDir"). */
    val dataDir: File = File(System.getenv("APPDATA") ?: System.getProperty("user.home"), "SeltatorPlayer").also { it.mkdirs() }

    /** JVM'de Context'in kendisi. */
    open val applicationContext: Context get() = this

    /** context.filesDir karşılığı. */
    val filesDir: File get() = File(dataDir, "files").also { it.mkdirs() }

    /** context.cacheDir karşılığı. */
    val cacheDir: File get() = File(dataDir, "cache").also { it.mkdirs() }

    /** JVM'de ContentResolver yoktur. */
    val contentResolver: Any? = null

    /**
     * JSON ile saklanan SharedPreferences (dataDir/prefs altında her Prefs adına bir dosya).
     * Değerler böylece oturumlar arasında kalır; [mode] yok sayılır.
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
