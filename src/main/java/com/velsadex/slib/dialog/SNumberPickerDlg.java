/*
 * A dialog that stacks a title, a number picker and a message for each Info, in list order. The
 * labels and messages come from each Info's listener. Every change updates that picker's message
 * and then reports the new value to the listener, with the list index as the id.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.List;

/**
 * A dialog with a number picker for each Info. The pickers show the listener's display values
 * and call onValueChanged, with the Info's index as id, as the value changes.
 */
public class SNumberPickerDlg extends Dialog {
    public interface OnEventListener {
        void onValueChanged(SNumberPickerDlg dlg, int id, int newValue);

        String getDisplayValue(int value);

        String getMessage(int value);
    }

    public static class Info {
        public String title;
        public int minValue;
        public int maxValue;
        public int value;
        public OnEventListener listener;
    }

    private final List<Info> mInfoList;

    private SNumberPickerDlg(Context context, List<Info> infoList) {
        super(context);
        // The list is kept, not copied, and is read when the dialog is first created.
        mInfoList = infoList;
    }

    public static SNumberPickerDlg showDialog(Context context, List<Info> infoList) {
        SNumberPickerDlg dlg = new SNumberPickerDlg(context, infoList);
        // show() triggers onCreate(), which builds the layout from the list.
        dlg.show();
        return dlg;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout lay = new LinearLayout(getContext());
        lay.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < mInfoList.size(); i++) {
            // A final copy of i, so the lambda below reports the position this picker had in the
            // list.
            final int id = i;
            final Info info = mInfoList.get(i);
            TextView title = new TextView(getContext());
            title.setText(info.title);
            TextView message = new TextView(getContext());
            NumberPicker picker = new NumberPicker(getContext());
            // One label per value. For example, min 1 and max 3 give three labels, at indexes 0 to
            // 2, for the values 1 to 3.
            String[] values = new String[info.maxValue - info.minValue + 1];
            for (int v = info.minValue; v <= info.maxValue; v++) values[v - info.minValue] = info.listener.getDisplayValue(v);
            picker.setMinValue(info.minValue);
            picker.setMaxValue(info.maxValue);
            picker.setDisplayedValues(values);
            picker.setValue(info.value);
            // Without wrapping, scrolling past the maximum does not jump back to the minimum.
            picker.setWrapSelectorWheel(false);
            // The message starts from the initial value, before any change.
            message.setText(info.listener.getMessage(info.value));
            picker.setOnValueChangedListener((p, oldValue, newValue) -> {
                // The message is refreshed before the listener runs, so the listener sees the new
                // text already in place.
                message.setText(info.listener.getMessage(newValue));
                info.listener.onValueChanged(this, id, newValue);
            });
            lay.addView(title);
            lay.addView(picker);
            lay.addView(message);
        }
        setContentView(lay);
    }
}
