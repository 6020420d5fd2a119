// Stand-in for com.github.paolorotolo.appintro.IndicatorController (not served): the view that shows which intro
// slide is current; AppIntroBase puts newInstance's view in its indicator container.
package com.github.paolorotolo.appintro;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

public interface IndicatorController {

    View newInstance(@NonNull Context context);

    void initialize(int slideCount);

    void selectPosition(int index);

    void setSelectedIndicatorColor(int color);

    void setUnselectedIndicatorColor(int color);
}
