/*
 * Holds an account's subscription state, parsed from a server response, and can show the days
 * remaining and round-trip through JSON for local storage. exp is in epoch seconds, at in
 * milliseconds.
 */
package com.seltator.player.data

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class Account(
    val exp: Long?,
    val max: Int,
    val active: Int,
    val trial: Boolean,
    val status: String,
    val at: Long
) {
    /**
     * Converts exp to milliseconds, moves both instants to noon and rounds the difference in days;
     * an expiry at 00:30 tomorrow checked at 23:00 today gives 1. It returns null when there is no
     * expiry.
     */
    fun daysLeft(now: Long = System.currentTimeMillis()): Long? {
        val e = exp ?: return null
        return Math.round((day(e * 1000) - day(now)) / 86_400_000.0)
    }

    fun label(): String {
        val d = daysLeft() ?: return "Süresiz"
        // exp!! cannot fail here, because daysLeft returns non-null only when exp is set.
        val tarih = SimpleDateFormat("d MMMM yyyy", Locale("tr")).format(Date(exp!! * 1000))
        val kaldi = when {
            d < 0 -> "${-d} gün önce doldu"
            d == 0L -> "bugün bitiyor"
            else -> "$d gün kaldı"
        }
        return "$tarih · $kaldi"
    }

    // Noon of the given day, so day differences round cleanly across DST changes.
    private fun day(ms: Long): Long = Calendar.getInstance().apply {
        timeInMillis = ms
        set(Calendar.HOUR_OF_DAY, 12)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    fun toJson(): JSONObject = JSONObject()
        .put("exp", exp ?: JSONObject.NULL)
        .put("max", max).put("act", active).put("trial", trial)
        .put("status", status).put("at", at)

    companion object {
        // Server fields arrive as strings; missing or non-numeric counts become 0, an exp of zero
        // or less means no expiry, and at is stamped with the parse time.
        fun parse(ui: JSONObject): Account = Account(
            exp = ui.optString("exp_date").toLongOrNull()?.takeIf { it > 0 },
            max = ui.optString("max_connections").toIntOrNull() ?: 0,
            active = ui.optString("active_cons").toIntOrNull() ?: 0,
            trial = ui.optString("is_trial") == "1",
            status = ui.optString("status"),
            at = System.currentTimeMillis()
        )

        // Reads the shape written by toJson; a JSON null exp is restored as null.
        fun fromJson(o: JSONObject) = Account(
            exp = if (o.isNull("exp")) null else o.optLong("exp"),
            max = o.optInt("max"), active = o.optInt("act"),
            trial = o.optBoolean("trial"), status = o.optString("status"),
            at = o.optLong("at")
        )
    }
}
