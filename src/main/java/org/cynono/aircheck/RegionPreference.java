/*
 * A settings entry that lets the user pick one region from a labelled list and stores the chosen
 * position as an int. The stored position is the checked item when the list opens. Each tap only
 * updates the pending sel_region. The pending value replaces region, storage and the summary label
 * only when the dialog closes with the positive button.
 */
package org.cynono.aircheck;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class RegionPreference extends DialogPreference {

    /**
     * Labels from the region array resource; a stored position indexes straight into it.
     */
    private String[] region_strs;
    private int region;
    private int sel_region;

    public RegionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        region_strs = context.getResources().getStringArray(R.array.region);
    }

    @Override
    protected void showDialog(Bundle state) {
        // The key listener is set after the superclass has created and shown the dialog.
        super.showDialog(state);
        getDialog().setOnKeyListener(new Aircheck.dialog_OnKeyListener());
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        builder.setSingleChoiceItems(region_strs, region, new sel_OnClickListener());
        // The pending choice restarts from the committed position, so a tap made in a cancelled
        // dialog cannot be saved later.
        sel_region = region;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            region = sel_region;
            persistInt(region);
            setSummary(region_strs[region]);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray typedArray, int index) {
        return typedArray.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Nothing stored gives 0. A value outside 0..2, for example 3, falls back to 0 and is
        // written back, so storage agrees with the label shown.
        region = restoreValue ? this.getPersistedInt(0) : (Integer) defaultValue;
        if (region < 0 || region > 2) {
            region = 0;
        }
        persistInt(region);
        setSummary(region_strs[region]);
    }

    private class sel_OnClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            // which is the tapped row's position in region_strs, which is the same index that gets
            // persisted.
            sel_region = which;
        }
    }
}
