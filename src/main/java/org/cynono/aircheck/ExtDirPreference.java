/*
 * A settings entry for the name of a directory under the external storage root. It keeps a
 * committed name (ext_dir) and a draft (inp_ext_dir), which is what the editor shows. When the
 * dialog closes positively, the draft is checked: "." and ".." are rejected, and so are names
 * whose Aircheck.file_inv result has the path separator bit set. A rejection shows an alert, and
 * dismissing that alert reopens the editor with the draft still in it. An accepted name is
 * persisted, shown as the summary and reported to Settings. The code then checks whether the
 * directory exists and, on writable storage, offers to create it.
 */
package org.cynono.aircheck;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Environment;
import android.preference.DialogPreference;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;

public class ExtDirPreference extends DialogPreference {

    private Context context;
    private EditText text;
    private String ext_dir;
    private String inp_ext_dir;
    /**
     * Target directory from the last checkExtDir call; the create button's listener uses it.
     */
    private File dir;

    public ExtDirPreference(Context context, AttributeSet attrs) {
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
        // The draft, not the committed name, is loaded, so a rejected entry reappears for
        // correction.
        text.setText(inp_ext_dir);
        text.setFilters(new InputFilter[]{new Aircheck.file_InputFilter()});
        builder.setView(ly);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            inp_ext_dir = text.getText().toString();
            int err = 0;
            int inv = 0;
            // These names would point at the storage root or its parent rather than at a
            // subdirectory; inv stays 0 on this branch.
            if (inp_ext_dir.equals(".") || inp_ext_dir.equals("..")) {
                err = R.string.inv_dir_dot;
            } else {
                inv = Aircheck.file_inv(context, inp_ext_dir);
                // bit 4: name contains a path separator
                if ((inv & 4) != 0) {
                    err = R.string.inv_dir_sep;
                }
            }
            if (err != 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(R.string.ext_dir);
                builder.setMessage(err);
                builder.setPositiveButton(R.string.ok, null);
                AlertDialog dlg = builder.create();
                // Dismissing the error alert reopens the editor via showDialog(null), so the user
                // edits the rejected text again.
                dlg.setOnDismissListener(new text_err_OnDismissListener());
                dlg.setOnKeyListener(new Aircheck.dialog_OnKeyListener());
                dlg.show();
            } else {
                ext_dir = inp_ext_dir;
                persistString(ext_dir);
                // An empty name gives a single-space summary rather than an empty one.
                setSummary(ext_dir.length() == 0 ? " ":ext_dir);
                ((Settings)context).save_summary(true);
                // When the name is flagged for external storage, it is still saved. The existence
                // check waits until the warning is dismissed (text_msg_OnDismissListener), so the
                // two dialogs never show at once.
                if ((inv & 2) != 0) {
                    Aircheck.show_msg(context, R.string.ext_dir, R.string.inv_dir_ext, new text_msg_OnDismissListener());
                } else {
                    checkExtDir();
                }
            }
        } else {
            // Cancelling throws the draft away, so the next open shows the committed name.
            inp_ext_dir = ext_dir;
        }
    }

    private void checkExtDir() {
        // Nothing is checked for an empty name or when storage is neither mounted nor mounted
        // read-only. Read-only storage only reports a missing directory, since it cannot be
        // created there. Writable storage asks yes/no before creating it.
        if (ext_dir.length() > 0) {
            String state = Environment.getExternalStorageState();
            if (state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                dir = new File(Environment.getExternalStorageDirectory(), ext_dir);
                if (!dir.exists()) {
                    if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                        Aircheck.show_msg(context, R.string.ext_dir, R.string.ext_dir_nf2);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.ext_dir);
                        builder.setMessage(R.string.ext_dir_nf1);
                        builder.setPositiveButton(R.string.yes, new cre_OnClickListener());
                        builder.setNegativeButton(R.string.no, null);
                        AlertDialog dlg = builder.create();
                        dlg.setOnKeyListener(new Aircheck.dialog_OnKeyListener());
                        dlg.show();
                    }
                }
            }
        }
    }

    private class text_err_OnDismissListener implements DialogInterface.OnDismissListener {
        public void onDismiss(DialogInterface dialog) {
            showDialog(null);
        }
    }

    private class text_msg_OnDismissListener implements DialogInterface.OnDismissListener {
        public void onDismiss(DialogInterface dialog) {
            checkExtDir();
        }
    }

    private class cre_OnClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            boolean result = false;
            try {
                // mkdir creates only the last path component and returns false if the parent is
                // missing or the directory already exists. An exception is treated the same as
                // false, so either case ends in the error message.
                result = dir.mkdir();
            } catch (Exception e) {
            }
            if (!result) {
                Aircheck.show_error(context, R.string.ext_dir_cre_err);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray typedArray, int index) {
        // getString gives null when the attribute holds no string; the empty name is used then.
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
        // The draft starts equal to the committed name; the value is persisted back so storage
        // always holds a string.
        ext_dir = inp_ext_dir = initialValue;
        persistString(ext_dir);
        setSummary(ext_dir.length() == 0 ? " ":ext_dir);
    }

    String getExtDir() {
        return ext_dir;
    }
}
