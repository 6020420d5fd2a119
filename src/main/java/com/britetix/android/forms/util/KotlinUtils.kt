/*
 * Provides top-level helpers exposed to Java through the KotlinUtils facade: null-handling
 * shortcuts that return a lambda result or a default, conditional runners, a file MD5 digest, and
 * Context properties that classify the screen. The stacked-mode properties also read an
 * application-wide layout setting on every access.
 */
@file:JvmName("KotlinUtils")

package com.britetix.android.forms.util

import android.content.Context
import android.content.res.Configuration

import com.britetix.android.forms.FormsApplication
import com.britetix.android.forms.FormsLog

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.NoSuchElementException

import okio.HashingSource
import okio.blackholeSink
import okio.buffer
import okio.source

/**
 * The default lambda runs only when a is null, so its cost is skipped for non-null input.
 */
inline fun <A> lazyDefault(a: A?, default: () -> A): A = a ?: default()
fun <A> default(a: A?, default: A): A = a ?: default
inline fun <A, B> map(a: A?, function: (A) -> B): B? = if (a != null) function(a) else null

/**
 * A null value throws NoSuchElementException, so callers can catch a missing value by that type.
 */
inline fun <A> get(a: A?): A = a ?: throw NoSuchElementException()
inline fun <A> may(a: A?, run: (A) -> Unit) {
    if (a != null) run(a)
}
inline fun <A> A?.mayItself(run: (A) -> Unit) {
    if (this != null) run(this)
}
inline fun <A, B> A?.mapDefault(function: (A) -> B, default: B): B {
    return if (this != null) function(this) else default
}
inline fun <A, B> A?.mapLazyDefault(function: (A) -> B, default: () -> B): B {
    return if (this != null) function(this) else default()
}
/**
 * This calls run on the same receiver forever; it ends only if run throws or, since the function
 * is inline, returns non-locally.
 */
inline fun <T> T.loop(run: (T) -> Unit) {
    while (true) {
        run(this)
    }
}
// Runs the first function when the condition is false, the second one otherwise
inline fun <T : Any, T1 : T, T2 : T> unless(condition: Boolean, ifFalse: () -> T1, ifTrue: () -> T2): T {
    return if (!condition) ifFalse() else ifTrue()
}
inline fun unless(condition: Boolean, ifFalse: () -> Unit) {
    if (!condition) ifFalse()
}

@JvmOverloads
fun assertTrue(condition: Boolean, message: String? = null) {
}

@JvmOverloads
fun assertFalse(condition: Boolean, message: String? = null) {
}

/**
 * Returning Nothing lets callers use it in expressions, such as value ?: assertError("missing").
 */
@JvmOverloads
fun assertError(message: String? = null): Nothing =
    throw AssertionError(message)

@JvmName(name = "isNone") inline fun <A> A?.isNone() = this == null
@JvmName(name = "isSome") inline fun <A> A?.isSome() = this != null

@Throws(IOException::class)
fun File.md5hex(): String {
    try {
        // The whole file is pulled through the MD5 hashing source into a sink that discards the
        // bytes, so only the digest remains; use closes both sources.
        val md5 = source().use { source ->
            HashingSource.md5(source).use { hashingSource ->
                hashingSource.buffer().readAll(blackholeSink())
                return@use hashingSource.hash.hex()
            }
        }
        return md5
    } catch (e: FileNotFoundException) {
        FormsLog.logErrorLocally(TAG, "md5hex", e)
        throw IOException("Context file to hash not found", e)
    }
}

/**
 * The infix and binds tighter than >=, so the masked size is compared: LARGE or XLARGE layouts
 * count as tablets.
 */
val Context.isTablet: Boolean get() = resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE
val Context.isTabletAndLandscape: Boolean get() = isTablet && resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
val Context.isTabletAndPortrait: Boolean get() = isTablet && resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
val Context.isStackedMode: Boolean get() = isTablet && FormsApplication.isStackedLayoutEnabled()
val Context.isLandscapeStackedMode: Boolean get() = isTabletAndLandscape && FormsApplication.isStackedLayoutEnabled()
val Context.isPortraitStackedMode: Boolean get() = isTabletAndPortrait && FormsApplication.isStackedLayoutEnabled()

private const val TAG = "KotlinUtils"
