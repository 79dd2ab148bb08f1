// Stand-in for SpinnerDatePicker: the date picker widget (the platform DatePicker in spinner mode).
package com.tsongkha.spinnerdatepicker;

import android.content.Context;

public class DatePicker extends android.widget.DatePicker {
    public DatePicker(Context context) {
        super(context, null, 0, android.R.style.Widget_DatePicker);
        setCalendarViewShown(false);
    }
}
