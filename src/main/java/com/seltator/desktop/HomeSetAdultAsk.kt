/*
 * Callback action that calls setAdultAsk with true.
 */
package com.seltator.desktop

object HomeSetAdultAsk : () -> Unit {
    override fun invoke() = setAdultAsk(true)
}
