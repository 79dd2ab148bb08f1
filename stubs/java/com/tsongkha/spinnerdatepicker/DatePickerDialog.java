// Stand-in for SpinnerDatePicker: an AlertDialog holding a DatePicker; OK reports the picked date.
package com.tsongkha.spinnerdatepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.Calendar;

public class DatePickerDialog extends AlertDialog {
    public interface OnDateSetListener {
        void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    DatePickerDialog(Context context, final OnDateSetListener callback, Calendar date, Calendar min, Calendar max) {
        super(context);
        final DatePicker picker = new DatePicker(context);
        if (min != null) picker.setMinDate(min.getTimeInMillis());
        if (max != null) picker.setMaxDate(max.getTimeInMillis());
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        setView(picker);
        setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), (DialogInterface d, int which) -> {
            picker.clearFocus();
            if (callback != null) {
                callback.onDateSet(picker, picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
            }
        });
        setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (DialogInterface.OnClickListener) null);
    }
}
