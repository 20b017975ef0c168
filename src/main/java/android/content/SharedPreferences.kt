/*
 * Declares the typed key-value preference contract that the desktop code reads and writes, with an
 * Editor that collects changes until apply or commit.
 */
package android.content

/**
 * Masaüstü JVM için Android'in SharedPreferences arayüzünün karşılığı.
 * JSON ile saklayan uygulaması [JsonPrefs]'tir.
 */
interface SharedPreferences {
    /**
     * Each getter takes the value to return when the key is absent; JsonPrefs also returns it when
     * the stored value has another type.
     */
    fun getString(key: String, def: String?): String?
    fun getStringSet(key: String, def: Set<String>?): Set<String>?
    fun getInt(key: String, def: Int): Int
    fun getLong(key: String, def: Long): Long
    fun getBoolean(key: String, def: Boolean): Boolean
    fun getFloat(key: String, def: Float): Float
    fun contains(key: String): Boolean
    fun getAll(): Map<String, *>
    fun edit(): Editor

    interface Editor {
        fun putString(key: String, v: String?): Editor
        fun putStringSet(key: String, v: Set<String>?): Editor
        fun putInt(key: String, v: Int): Editor
        fun putLong(key: String, v: Long): Editor
        fun putBoolean(key: String, v: Boolean): Editor
        fun putFloat(key: String, v: Float): Editor
        fun remove(key: String): Editor
        fun clear(): Editor
        fun apply()
        fun commit(): Boolean
    }
}
