/*
 * A singleton no-argument callback that forwards each call to App.back.
 */
package com.seltator.desktop

internal object BackAction : () -> Unit { override fun invoke() = App.back() }
