/*
 * Shows a non-cancelable alert whose HTML body has clickable links, with disagree and agree
 * buttons, then reports the user's answer to an OptionDialogListener. The object itself is the
 * click handler for both buttons, so each tap goes through onClick, which records the choice,
 * notifies the listener and dismisses the dialog.
 */
package com.miui.networkassistant.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.miui.networkassistant.R;

public class PrivacyDeclareDialog implements DialogInterface.OnClickListener {
    private Context mContext;
    private OptionDialogListener mOptionDialogListener;
    private AlertDialog mDialog;
    /**
     * Holds the last answer: true only after the positive button.
     */
    private boolean mChange = false;

    public PrivacyDeclareDialog(Context context, OptionDialogListener optionDialogListener) {
        mContext = context;
        mOptionDialogListener = optionDialogListener;
    }

    public void buildShowDialog(String title, String text) {
        View view = View.inflate(mContext, R.layout.dialog_traffic_alert, null);
        TextView descTextView = (TextView) view.findViewById(R.id.alert_text);
        descTextView.setMovementMethod(LinkMovementMethod.getInstance());
        descTextView.setText(Html.fromHtml(text));
        mDialog = new AlertDialog.Builder(mContext).create();
        mDialog.setTitle(title);
        mDialog.setView(view);
        // Because the dialog cannot be cancelled, it closes only through a button, so the listener
        // always receives an answer.
        mDialog.setCancelable(false);
        Resources res = mContext.getResources();
        mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, res.getString(R.string.dialog_user_contract_disagree), this);
        mDialog.setButton(DialogInterface.BUTTON_POSITIVE, res.getString(R.string.dialog_user_contract_agree), this);
        mDialog.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any button other than the positive one counts as disagreement.
        if (DialogInterface.BUTTON_POSITIVE == which) {
            mChange = true;
        } else {
            mChange = false;
        }

        // The listener is notified before the dialog is dismissed.
        mOptionDialogListener.onOptionUpdated(mChange);
        dialog.dismiss();
    }

    public interface OptionDialogListener {
        void onOptionUpdated(boolean change);
    }
}
