/*
 * Exposes registration checks as static calls, but here shouldRegister and isRegistered return
 * false, register does nothing, and getRegistrationID returns null.
 */
package com.britetix.android.forms.net

import android.content.Context

import java.io.IOException

object GCMRegistration {

    const val SENDER_ID = "YOUR_GCM_SENDER_ID"

    @JvmStatic
    fun shouldRegister(context: Context): Boolean {
        return false
    }

    @JvmStatic
    fun isRegistered(context: Context): Boolean {
        return false
    }

    @Throws(IOException::class)
    @JvmStatic
    fun register(context: Context) {}

    @JvmStatic
    fun getRegistrationID(context: Context): String? = null
}
