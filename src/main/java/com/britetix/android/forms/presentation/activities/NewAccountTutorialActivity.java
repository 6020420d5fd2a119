package com.britetix.android.forms.presentation.activities;

import android.graphics.Color;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.britetix.android.forms.FormsApplication;
import com.britetix.android.forms.R;
import com.britetix.android.forms.presentation.fragments.AccIntroFragment;

/**
 * Shown once after a sign-up, when the new account is assigned. It hosts the account intro slide
 * with the quick tip; the slide's close icon clears the sign-up flag and restarts the app's routing.
 */
public class NewAccountTutorialActivity extends BaseCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets its retained slide back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, AccIntroFragment.newInstance(
                    getString(R.string.activity_intro_slider_starting_title),
                    getString(R.string.activity_intro_slider_starting_description),
                    FormsApplication.getOrgName(),
                    R.drawable.ic_acc_slide_4,
                    ContextCompat.getColor(this, android.R.color.white),
                    Color.parseColor("#2d2d2d"),
                    Color.parseColor("#818283"),
                    true)).commit();
        }
    }
}
