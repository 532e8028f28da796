/*
 * A settings entry that lets the user pick one boost level from a labelled list and stores the
 * chosen position as an int. The list is shown with the stored position checked. The position the
 * user taps is held as pending in sel_boost. It is written to storage and to the summary only when
 * the dialog closes with the positive button.
 */
package org.cynono.aircheck;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class BoostPreference extends DialogPreference {

    /**
     * Labels from the boost array resource; a stored position is used directly as an index into
     * it.
     */
    private String[] boost_strs;
    private int boost;
    /**
     * Pending choice from the open dialog; it is discarded unless the dialog closes positively.
     */
    private int sel_boost;

    public BoostPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        boost_strs = context.getResources().getStringArray(R.array.boost);
    }

    @Override
    protected void showDialog(Bundle state) {
        // The key listener is attached after super.showDialog, because the dialog does not exist
        // before that call.
        super.showDialog(state);
        getDialog().setOnKeyListener(new Aircheck.dialog_OnKeyListener());
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        builder.setSingleChoiceItems(boost_strs, boost, new sel_OnClickListener());
        // Resetting the pending choice keeps a tap from an earlier, cancelled dialog from being
        // saved later.
        sel_boost = boost;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            boost = sel_boost;
            persistInt(boost);
            setSummary(boost_strs[boost]);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray typedArray, int index) {
        return typedArray.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // With nothing stored, getPersistedInt gives 0. Any value outside 0..3 (for example 7) is
        // reset to 0, and then written back so storage matches the index used.
        boost = restoreValue ? this.getPersistedInt(0) : (Integer) defaultValue;
        if (boost < 0 || boost > 3) {
            boost = 0;
        }
        persistInt(boost);
        setSummary(boost_strs[boost]);
    }

    private class sel_OnClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            sel_boost = which;
        }
    }
}
