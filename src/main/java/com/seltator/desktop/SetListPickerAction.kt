/*
 * A singleton no-argument callback that calls setListPicker with true each time.
 */
package com.seltator.desktop

internal object SetListPickerAction : () -> Unit { override fun invoke() = setListPicker(true) }
