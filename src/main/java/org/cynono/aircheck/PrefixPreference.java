/*
 * A settings entry for a file-name prefix, using the same draft and committed pair as the
 * directory entry (inp_prefix and prefix). On positive close, Aircheck.file_inv checks the draft.
 * A path separator rejects it with an alert, and dismissing the alert reopens the editor on the
 * draft. Otherwise the prefix is always saved, even if it is flagged invalid for internal or
 * external storage. In that case a warning is shown first: an inv of 3 picks the combined message,
 * 1 the internal one and 2 the external one.
 */
package org.cynono.aircheck;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

public class PrefixPreference extends DialogPreference {

    private Context context;
    private EditText text;
    private String prefix;
    private String inp_prefix;

    public PrefixPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    protected boolean needInputMethod() {
        return true;
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        getDialog().setOnKeyListener(new Aircheck.dialog_OnKeyListener());
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        LinearLayout ly = (LinearLayout)View.inflate(context, R.layout.text, null);
        text = (EditText)ly.findViewById(R.id.text);
        // The draft is loaded, so text rejected for a separator comes back for editing.
        text.setText(inp_prefix);
        text.setFilters(new InputFilter[]{new Aircheck.file_InputFilter()});
        builder.setView(ly);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            inp_prefix = text.getText().toString();
            // bit 4: path separator; bits 1 and 2: invalid on internal / external storage
            int inv = Aircheck.file_inv(context, inp_prefix);
            if ((inv & 4) != 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(R.string.prefix);
                builder.setMessage(R.string.inv_file_sep);
                builder.setPositiveButton(R.string.ok, null);
                AlertDialog dlg = builder.create();
                dlg.setOnDismissListener(new text_err_OnDismissListener());
                dlg.setOnKeyListener(new Aircheck.dialog_OnKeyListener());
                dlg.show();
            } else {
                int msg = 0;
                // Both flags are tested before either alone; otherwise an inv of 3 would get only
                // the internal-storage message.
                if ((inv & 3) == 3) {
                    msg = R.string.inv_file_both;
                } else if ((inv & 1) != 0) {
                    msg = R.string.inv_file_int;
                } else if ((inv & 2) != 0) {
                    msg = R.string.inv_file_ext;
                }
                if (msg != 0) {
                    Aircheck.show_msg(context, R.string.prefix, msg);
                }
                // Saving happens after the warning is shown, not when it is dismissed, so a
                // flagged prefix is kept whatever the user does with the message.
                prefix = inp_prefix;
                persistString(prefix);
                setSummary(prefix.length() == 0 ? " ":prefix);
                ((Settings)context).save_summary(true);
            }
        } else {
            // Cancelling resets the draft to the committed prefix.
            inp_prefix = prefix;
        }
    }

    private class text_err_OnDismissListener implements DialogInterface.OnDismissListener {
        public void onDismiss(DialogInterface dialog) {
            // A null state reopens the editor fresh, and onPrepareDialogBuilder fills it from
            // inp_prefix.
            showDialog(null);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray typedArray, int index) {
        // A missing default attribute yields the empty prefix instead of null.
        String n = typedArray.getString(index);
        if (n == null) {
            n = "";
        }
        return n;
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        String initialValue;
        if (restoreValue) {
            initialValue = getPersistedString("");
        } else {
            initialValue = (String)defaultValue;
        }
        // The draft and committed values start equal, and the initial value is written back to
        // storage.
        prefix = inp_prefix = initialValue;
        persistString(prefix);
        setSummary(prefix.length() == 0 ? " ":prefix);
    }

    String getPrefix() {
        return prefix;
    }
}
