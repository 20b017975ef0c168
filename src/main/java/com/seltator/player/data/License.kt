/*
 * Stores the license terms found in a server response in private preferences. It then classifies
 * them as FREE, OK, WARN, GRACE or LOCKED by comparing the expiry with the clock from now().
 */
package com.seltator.player.data

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import org.json.JSONObject

// Sunucudan gelen lisans bilgisini saklar. now(): son bilinen sunucu saatinden
// elapsedRealtime ile ilerler, böylece cihaz saatinin değiştirilmesi geri sayımı etkilemez.
object License {
  private const val DAY = 86_400_000L
  private const val WARN_DAYS = 7
  private const val DEFAULT_GRACE = 3 * DAY

  enum class State { FREE, OK, WARN, GRACE, LOCKED }

  class Status(
    val state: State,
    val expires: Long,
    val daysLeft: Int,
    val contact: String,
  )

  private fun sp(ctx: Context) =
    ctx.applicationContext.getSharedPreferences("license", Context.MODE_PRIVATE)

  fun apply(ctx: Context, resp: JSONObject) {
    val lic = resp.optJSONObject("lic") ?: return
    val now = resp.optLong("now", 0)
    sp(ctx).edit()
      .putLong("exp", if (lic.isNull("exp")) 0L else lic.optLong("exp", 0))
      .putLong("grace", lic.optLong("grace", DEFAULT_GRACE))
      .putString("contact", lic.optString("contact", ""))
      .apply {
        // The server-time anchor is replaced only when the response carries a positive "now".
        // Otherwise the earlier anchor stays in place.
        if (now > 0) putLong("srvNow", now).putLong("srvElapsed", SystemClock.elapsedRealtime())
      }
      .apply()
  }

  fun now(ctx: Context): Long {
    val sp = sp(ctx)
    val srv = sp.getLong("srvNow", 0)
    if (srv == 0L) return System.currentTimeMillis()
    val el = SystemClock.elapsedRealtime()
    val at = sp.getLong("srvElapsed", 0)
    // elapsedRealtime restarts at boot, so it can fall below the stored value. In that case the
    // larger of the wall clock and the last server time is used.
    return if (el >= at) srv + (el - at) else maxOf(System.currentTimeMillis(), srv)
  }

  fun status(ctx: Context): Status {
    val sp = sp(ctx)
    val exp = sp.getLong("exp", 0)
    val contact = sp.getString("contact", "") ?: ""
    if (exp == 0L) return Status(State.FREE, 0, 0, contact)
    val left = exp - now(ctx)
    val grace = sp.getLong("grace", DEFAULT_GRACE)
    return when {
      // Days are rounded down here. For example, 10.5 days left shows as 10.
      left > WARN_DAYS * DAY -> Status(State.OK, exp, (left / DAY).toInt(), contact)
      // Days are rounded up here, so 1.5 days shows as 2 and any positive remainder shows as at
      // least 1.
      left > 0 -> Status(State.WARN, exp, ((left + DAY - 1) / DAY).toInt(), contact)
      // Counts what is left of the grace period. Expired one day ago with a three-day grace gives
      // 2.
      left > -grace -> Status(State.GRACE, exp, ((left + grace + DAY - 1) / DAY).toInt(), contact)
      else -> Status(State.LOCKED, exp, 0, contact)
    }
  }

  fun locked(ctx: Context): Boolean = status(ctx).state == State.LOCKED

  // Yalnızca süreç ömrü boyunca tutulan uyarı bayrağı; her soğuk açılışta sıfırlanır.
  @Volatile var warnedThisRun = false
}
