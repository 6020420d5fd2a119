@file:JvmName("LabelUtils")

package com.britetix.android.forms.util

/**
 * Helpers to use with WhiteLabel Diferenciation
 */

// WHITE LABEL
@JvmName("runOnlyWithWhiteLabel") fun Runnable.runOnlyWithWhiteLabel() = run()

/**
 * Always runs the block on the receiver; the original-label counterpart never does.
 */
@JvmName("runOnlyWithWhiteLabelKt") fun <T> T.runOnlyWithWhiteLabel(run: (T) -> Unit) {
    run(this)
}

// ORIGINAL LABEL
@JvmName("runOnlyWithOriginalLabel") fun Runnable.runOnlyWithOriginalLabel() {}

@JvmName("runOnlyWithOriginalLabelKt") fun <T> T.runOnlyWithOriginalLabel(run: (T) -> Unit) {}
