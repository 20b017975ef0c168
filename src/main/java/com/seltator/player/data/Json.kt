/*
 * Streams a top-level array of objects and hands each one to a callback as a flat map of string
 * values. Only one object is held at a time. Closing the reader at the end also closes the input
 * stream.
 */
package com.seltator.player.data

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.InputStream
import java.io.InputStreamReader

// Büyük JSON dizilerini bütün gövdeyi belleğe almadan öğe öğe işler.
object Json {

    // Yalnızca üst düzeyde düz [{..},{..}] dizisi desteklenir; değilse değer atlanır.
    fun forEachObject(input: InputStream, block: (Map<String, String?>) -> Unit) {
        JsonReader(InputStreamReader(input, Charsets.UTF_8)).use { r ->
            if (r.peek() != JsonToken.BEGIN_ARRAY) { r.skipValue(); return }
            r.beginArray()
            while (r.hasNext()) {
                if (r.peek() != JsonToken.BEGIN_OBJECT) { r.skipValue(); continue }
                r.beginObject()
                // If a key appears twice in one object, the later value overwrites the earlier
                // one.
                val m = HashMap<String, String?>()
                while (r.hasNext()) {
                    val name = r.nextName()
                    when (r.peek()) {
                        // nextString() returns a number in its textual form, so a value such as
                        // 1.50 is kept as written.
                        JsonToken.STRING, JsonToken.NUMBER -> m[name] = r.nextString()
                        JsonToken.BOOLEAN -> m[name] = r.nextBoolean().toString()
                        JsonToken.NULL -> { r.nextNull(); m[name] = null }
                        else -> r.skipValue() // nesneleri/dizileri atla
                    }
                }
                r.endObject()
                // The callback runs only after endObject(), so it always receives the complete
                // map.
                block(m)
            }
            r.endArray()
        }
    }
}
