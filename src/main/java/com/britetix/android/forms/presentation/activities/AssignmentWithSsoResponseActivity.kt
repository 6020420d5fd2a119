/*
 * Has no UI of its own: on creation it sets the state to ASSIGNMENT_PENDING, starts
 * AssignmentPendingActivity and finishes, so it only relays to that screen.
 */
package com.britetix.android.forms.presentation.activities

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.britetix.android.forms.ApplicationState
import com.britetix.android.forms.FormsApplication

class AssignmentWithSsoResponseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        FormsApplication.updateState(ApplicationState.ASSIGNMENT_PENDING)

        startActivity(Intent(this, AssignmentPendingActivity::class.java))

        finish()

    }

}
