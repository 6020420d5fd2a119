// Stand-in for com.github.jjobes.slidedatetimepicker.SlideDateTimeListener (not served): told the date and time the
// user chose.
package com.github.jjobes.slidedatetimepicker;

import java.util.Date;

public interface SlideDateTimeListener {

    void onDateTimeSet(Date date);
}
