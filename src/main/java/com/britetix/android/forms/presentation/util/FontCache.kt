/*
 * Caches Typeface.create results by family name and style so repeated lookups reuse one Typeface.
 */
package com.britetix.android.forms.presentation.util

import android.graphics.Typeface
import java.util.concurrent.ConcurrentHashMap

object FontCache {
    private val fontCache: ConcurrentHashMap<String, Typeface> = ConcurrentHashMap()

    @JvmStatic
    operator fun get(name: String, style: Int): Typeface? {
        // For example, "serif" with style 2 gives key "serif/2"; a failed create returns null and
        // caches nothing, so later calls retry.
        val tag = StringBuilder(name).append('/').append(style).toString()
        var tf = fontCache[tag]
        if (tf == null) {
            try {
                tf = Typeface.create(name, style)
            } catch (e: Exception) {
                return null
            }

            fontCache[tag] = tf
        }
        return tf
    }
}
