/*
 * Builds a dialog in code from a numeric field and a unit spinner filled from a string array, then
 * converts the confirmed value to bytes for the listener. Each buildInputDialog call makes new
 * views and a new dialog, and only the OK button's handler reads them.
 */
package com.miui.networkassistant.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.miui.networkassistant.R;

/**
 * Asks for a traffic amount: a value and its unit (MB or GB). OK with an empty or unreadable value
 * is refused and the dialog stays; else the listener gets the amount in bytes and the unit index.
 */
public class TrafficInputDialog {
    public interface TrafficInputDialogListener {
        void onTrafficUpdated(long totalTraffixInputValue, int inputUnitSelected);
    }

    private static final long MB = 1024L * 1024;

    private final Context mContext;
    private final TrafficInputDialogListener mListener;
    private AlertDialog mDialog;
    private EditText mValueEditText;
    private Spinner mUnitSpinner;

    public TrafficInputDialog(Context context, TrafficInputDialogListener listener) {
        mContext = context;
        mListener = listener;
    }

    public void buildInputDialog(String title, String message) {
        mValueEditText = new EditText(mContext);
        // Decimal input lets values such as 1.5 be typed; without the signed flag no minus sign
        // can be entered.
        mValueEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        mValueEditText.setHint(R.string.main_traffic_used_text);
        mUnitSpinner = new Spinner(mContext);
        mUnitSpinner.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_dropdown_item,
                mContext.getResources().getStringArray(R.array.traffic_input_units)));
        LinearLayout layout = new LinearLayout(mContext);
        layout.addView(mValueEditText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(mUnitSpinner);

        // The OK listener is set after show() because getButton returns the button only once the
        // dialog is shown. A listener set on the button directly also stops the automatic dismiss
        // on OK.
        mDialog = new AlertDialog.Builder(mContext).setTitle(title).setMessage(message).setView(layout)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onInputConfirmed();
            }
        });
    }

    private void onInputConfirmed() {
        String text = mValueEditText.getText().toString().trim();
        double value;
        try {
            // Empty text and parse failures both become -1, which the check below refuses.
            value = TextUtils.isEmpty(text) ? -1 : Double.parseDouble(text);
        } catch (NumberFormatException e) {
            value = -1;
        }
        if (value < 0) {
            mValueEditText.setError(mContext.getString(R.string.main_traffic_used_text));
            return;
        }
        int unit = mUnitSpinner.getSelectedItemPosition();
        // Spinner position 1 multiplies by 1024 MB and any other position by 1 MB; the cast then
        // drops fractional bytes. For example, 1.5 at position 1 gives 1610612736, and 0.5 at
        // position 0 gives 524288.
        mListener.onTrafficUpdated((long) (value * (unit == 1 ? MB * 1024 : MB)), unit);
        mDialog.dismiss();
    }
}
