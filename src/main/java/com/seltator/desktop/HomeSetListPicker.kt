/*
 * Callback action that calls setListPicker with true.
 */
package com.seltator.desktop

object HomeSetListPicker : () -> Unit {
    override fun invoke() = setListPicker(true)
}
