/*
 * A title-less dialog around one DatePicker. The constructor sets the picker to the given date and
 * wires the confirm button, which reads the chosen date, dismisses the dialog and hands the date
 * to the listener. The listener receives the same picker and date twice, once in each group of
 * arguments.
 */
package com.evnelio.moneyjar.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;

import com.evnelio.moneyjar.R;

/**
 * 选择日期的对话框：一个 DatePicker，确定时把选中的日期交给 DateSetListener
 */
public class DatePickerDialog extends Dialog {

    public interface DateSetListener {
        void onDateSet(DatePicker view, int year, int month, int dayOfMonth,
                       DatePicker view2, int year2, int month2, int dayOfMonth2);
    }

    private DatePicker datePicker;
    private DateSetListener dateSetListener;

    /**
     * @param theme      对话框主题，0 为默认
     * @param month      0..11
     * @param showDay    调用方传 true；日期始终显示年月日
     */
    public DatePickerDialog(Context context, int theme, DateSetListener listener,
                            int year, int month, int dayOfMonth, boolean showDay) {
        super(context, theme);
        this.dateSetListener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_date_picker);
        datePicker = (DatePicker) findViewById(R.id.date_picker);
        // month is zero-based as in DatePicker, so 0 is January. No change listener is set, so the
        // date is only read on confirm.
        datePicker.init(year, month, dayOfMonth, null);
        Button okButton = (Button) findViewById(R.id.date_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clearFocus commits a value still being typed into a picker field before it is
                // read.
                datePicker.clearFocus();
                int y = datePicker.getYear();
                int m = datePicker.getMonth();
                int d = datePicker.getDayOfMonth();
                // The date is read into locals first; the callback runs after dismiss.
                dismiss();
                if (dateSetListener != null) {
                    dateSetListener.onDateSet(datePicker, y, m, d, datePicker, y, m, d);
                }
            }
        });
    }
}
