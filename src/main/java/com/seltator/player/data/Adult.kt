/*
 * Holds the process-wide unlock flag for adult content. Each real change bumps version, reapplies
 * filtering through Repo.applyAdult and calls onChange. Screens report when they start and stop,
 * so the flag locks again after the last screen closes. feedDigit toggles the flag when the code
 * is typed, and isAdultText is the name and category match.
 */
package com.seltator.player.data

import android.os.Handler
import android.os.Looper

/** Yetişkin (18+) içerik denetimi: varsayılan GİZLİ; isim/kategori eşleşmesi
 *  ile filtrelenir. 9-8-7 kodu gizliyi açar/kapatır. */
object Adult {
    const val CODE = "987"
    @Volatile var unlocked = false
        private set

    @Volatile var version = 0
        private set
    var onChange: (() -> Unit)? = null
    fun set(on: Boolean) {
        if (unlocked == on) return
        unlocked = on; version++
        Repo.applyAdult(); onChange?.invoke()
    }

    // Açık ekran sayacı: son ekran kapanınca kısa bir gecikmeyle gizliye dön.
    private var started = 0
    private val h = Handler(Looper.mainLooper)
    /**
     * started is checked again when the task runs, so a screen opened during the 1500 ms delay
     * keeps the content unlocked.
     */
    private val relock = Runnable { if (started == 0) set(false) }
    fun screenStarted() { started++; h.removeCallbacks(relock) }
    fun screenStopped() {
        started--
        if (started <= 0) { started = 0
            h.postDelayed(relock, 1500L) }
    }

    // TV secret code: feed digits, reset after 3 s idle; returns true when code detected & toggled.
    private val typed = StringBuilder()
    private var lastKey = 0L
    fun feedDigit(d: Char): Boolean {
        val now = System.currentTimeMillis()
        if (now - lastKey > 3000) typed.clear()
        lastKey = now
        // Only the last three digits are kept, so typing 1, 9, 8, 7 ends with "987" and toggles. A
        // pause of more than 3000 ms starts over.
        typed.append(d); if (typed.length > 3) typed.deleteCharAt(0)
        if (typed.toString() == CODE) { typed.clear(); set(!unlocked); return true }
        return false
    }

    // sezgisel: xxx, adult, +18, porn…, yaygın yetişkin yayıncı/marka adları.
    private val re = Regex("""(?iu)(^|[^\p{L}\d])(xxx+|adults?|for adults|yeti[sş]kin|erotik|erotic|porn\w*|playboy|hustler|brazzers|dorcel|private ?tv|redlight|penthouse|pink ?x|venus ?tv)([^\p{L}\d]|$)|(^|[^\d])(\+ ?18|18 ?\+)([^\d]|$)""")
    /**
     * Null or blank text is never adult. Words must stand alone between non-letters and
     * non-digits, so "118+" does not match.
     */
    fun isAdultText(s: String?): Boolean = !s.isNullOrBlank() && re.containsMatchIn(s)
}
