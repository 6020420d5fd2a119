package com.britetix.android.forms.net

import android.app.Service
import android.content.Intent
import android.os.IBinder

class FcmListenerService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /**
         * A string constant that represents a push received action.
         */
        const val ACTION_PUSH_RECEIVED = "com.britetix.android.forms.ACTION_PUSH_RECEIVED"
        /**
         * A string constant that represents a push notification category.
         */
        const val CATEGORY_PUSH_NOTIFICATION = "com.britetix.android.forms.CATEGORY_PUSH_NOTIFICATION"
    }

}
