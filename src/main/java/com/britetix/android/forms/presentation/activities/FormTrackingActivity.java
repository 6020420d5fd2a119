/*
 * Lets form activities start other activities for a result and pass each result to a listener
 * along with the answer it concerns. startAndTrackActivity stores a listener and answer pair in a
 * static map under a random 16-bit request code. onActivityResult removes the entry for the
 * returned code and calls its listener. The map is shared by every instance of every subclass.
 */
package com.britetix.android.forms.presentation.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import androidx.annotation.ContentView;
import androidx.annotation.LayoutRes;

import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.data.answers.Answer;
import com.britetix.android.forms.presentation.listeners.FormActivityListener;
import com.britetix.android.forms.util.Utils;

import java.util.HashMap;

/**
 * An activity that adds some basic tracking for activities being started for
 * results, passing each result on to the listener registered for it.
 */
public abstract class FormTrackingActivity extends BaseCompatActivity {
    public static class TrackedActivity {
        public FormActivityListener listener;
        public Answer               answer;

        public TrackedActivity(FormActivityListener listener, Answer answer) {
            this.listener = listener;
            this.answer = answer;
        }
    }

    /**
     * An entry lives from startAndTrackActivity until its result arrives or the launch fails.
     */
    public static HashMap<Integer, TrackedActivity> tracker = new HashMap<>();

    public FormTrackingActivity() {
    }

    @ContentView
    public FormTrackingActivity(@LayoutRes int contentLayoutId) {
        super(contentLayoutId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // remove rather than get, so each request code is handled at most once; codes with no
        // entry are ignored.
        TrackedActivity activity = tracker.remove(requestCode);
        if (activity != null) {
            if (activity.listener != null) {
                activity.listener.activityResult(resultCode, data, this, activity.answer);
            }
        }
    }

    public void startAndTrackActivity(Intent intent, FormActivityListener listener, Answer answer) {
        // The mask keeps the low 16 bits, the range androidx activities accept for request codes;
        // for example 0x12345678 becomes 0x5678, and a negative number also lands in 0 to 65535.
        int requestCode = Utils.getRandomNumber() & 0xffff;
        tracker.put(requestCode, new TrackedActivity(listener, answer));
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException exception) {
            // Dropping the entry on failure leaves no listener waiting for a result that cannot
            // arrive.
            tracker.remove(requestCode);
            FormsLog.logError(this, getClass().getName(), "startAndTrackActivity", exception);
        }
    }

}
