/*
 * Exposes App.start as a singleton no-argument function object for callbacks.
 */
package com.seltator.desktop

internal object StartAppAction : () -> Unit { override fun invoke() { App.start() } }
