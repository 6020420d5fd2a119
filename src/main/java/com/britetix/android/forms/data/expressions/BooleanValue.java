/*
 * Value that can yield a boolean result, or null when no value is available.
 */
package com.britetix.android.forms.data.expressions;

import androidx.annotation.Nullable;

public interface BooleanValue extends Value {
    @Nullable
    Boolean getBooleanValue();
}
