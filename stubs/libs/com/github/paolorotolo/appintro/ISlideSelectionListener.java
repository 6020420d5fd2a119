// Stand-in for com.github.paolorotolo.appintro.ISlideSelectionListener (not served): a slide told by AppIntroBase
// when it becomes, or stops being, the current one.
package com.github.paolorotolo.appintro;

public interface ISlideSelectionListener {

    void onSlideSelected();

    void onSlideDeselected();
}
