/*
 * Keeps preference values in a map that is loaded once from a JSON file, and rewrites the whole
 * file on every commit. Getters are synchronized. An Editor collects writes and applies them to
 * the map under the same lock, then saves them through a temporary file.
 */
package android.content

import java.io.File

/**
 * Tüm değerleri tek dosyada bir JSON nesnesi olarak saklayan SharedPreferences uygulaması.
 * String kümeleri JSON dizisi olarak yazılır.
 */
class JsonPrefs(private val file: File) : SharedPreferences {
    /**
     * Values are String, Boolean, Number or Set<String>. After a reload, numbers have whatever
     * type the JSON parser produced, which is why the numeric getters convert through Number.
     */
    private val map = HashMap<String, Any>()

    init {
        // Okuma hatası (eksik ya da bozuk dosya) boş Prefs verir.
        runCatching {
            if (file.exists()) {
                val o = org.json.JSONObject(file.readText())
                o.keys().forEach { k ->
                    val v = o.get(k)
                    // JSON arrays come only from saved string sets, so each element is read back
                    // as a string into a Set; for example ["a","b"] becomes setOf("a","b").
                    map[k] = if (v is org.json.JSONArray) (0 until v.length()).map { v.getString(it) }.toSet() else v
                }
            }
        }
    }

    @Synchronized override fun getString(key: String, def: String?) = map[key] as? String ?: def
    @Synchronized override fun getStringSet(key: String, def: Set<String>?) = map[key] as? Set<String> ?: def
    @Synchronized override fun getInt(key: String, def: Int) = (map[key] as? Number)?.toInt() ?: def
    @Synchronized override fun getLong(key: String, def: Long) = (map[key] as? Number)?.toLong() ?: def
    @Synchronized override fun getBoolean(key: String, def: Boolean) = map[key] as? Boolean ?: def
    @Synchronized override fun getFloat(key: String, def: Float) = (map[key] as? Number)?.toFloat() ?: def
    @Synchronized override fun contains(key: String) = map.containsKey(key)
    @Synchronized override fun getAll(): Map<String, *> = HashMap(map)

    override fun edit(): SharedPreferences.Editor = object : SharedPreferences.Editor {
        // null değer, silinecek bir anahtarı işaretler.
        private val put = HashMap<String, Any?>()
        private var clear = false
        override fun putString(key: String, v: String?) = apply { put[key] = v }
        override fun putStringSet(key: String, v: Set<String>?) = apply { put[key] = v?.toSet() }
        override fun putInt(key: String, v: Int) = apply { put[key] = v }
        override fun putLong(key: String, v: Long) = apply { put[key] = v }
        override fun putBoolean(key: String, v: Boolean) = apply { put[key] = v }
        override fun putFloat(key: String, v: Float) = apply { put[key] = v }
        override fun remove(key: String) = apply { put[key] = null }
        override fun clear() = apply { clear = true }
        override fun apply() { commit() }
        // Clear runs before the buffered puts, so clear().putInt("a", 1) leaves only "a". The map
        // changes even when the save then fails and false is returned.
        override fun commit(): Boolean = synchronized(this@JsonPrefs) {
            if (clear) map.clear()
            put.forEach { (k, v) -> if (v == null) map.remove(k) else map[k] = v }
            save()
        }
    }

    /** Önce bir .tmp dosyasına yazar, sonra asıl dosyanın yerine koyar. */
    private fun save(): Boolean = runCatching {
        val o = org.json.JSONObject()
        map.forEach { (k, v) -> o.put(k, if (v is Set<*>) org.json.JSONArray(v.toList()) else v) }
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(o.toString())
        // When the rename fails, the existing file is deleted and the rename is tried once more.
        // A second failed rename, like any exception, makes save report false.
        if (!tmp.renameTo(file)) { file.delete(); check(tmp.renameTo(file)) }
    }.isSuccess
}
