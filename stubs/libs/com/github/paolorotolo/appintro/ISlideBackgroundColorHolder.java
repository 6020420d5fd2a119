// Stand-in for com.github.paolorotolo.appintro.ISlideBackgroundColorHolder (not served): a slide whose background
// colour can be read and set.
package com.github.paolorotolo.appintro;

public interface ISlideBackgroundColorHolder {

    int getDefaultBackgroundColor();

    void setBackgroundColor(int backgroundColor);
}
