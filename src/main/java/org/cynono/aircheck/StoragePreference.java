/*
 * Lets the user pick one of the storage entries from R.array.storage in a single-choice dialog and
 * persists the pick as a boolean, where index 1 means true. The tapped item is held as a pending
 * index and committed only when the dialog closes positively. The enclosing context is cast to
 * Settings so its save summary can be refreshed, and a read-only message is shown when index 1 is
 * chosen while external storage is mounted read-only.
 */
package org.cynono.aircheck;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Environment;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class StoragePreference extends DialogPreference {
	/**
	 * i_storage is the committed index (0 or 1); sel_i_storage is the pending pick while the
	 * dialog is open.
	 */
	private int i_storage, sel_i_storage;
	private Context context;
	private String storage_strs[];
	
	public StoragePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		storage_strs = context.getResources().getStringArray(R.array.storage);
	}
	
	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
		getDialog().setOnKeyListener(new Aircheck.dialog_OnKeyListener());
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		builder.setSingleChoiceItems(storage_strs, i_storage, new sel_OnClickListener());
		// Resetting the pending pick means confirming without tapping keeps the current value.
		sel_i_storage = i_storage;
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			i_storage = sel_i_storage;
			persistBoolean(i_storage == 1);
			setSummary(storage_strs[i_storage]);
			((Settings) context).save_summary(true);
			if (i_storage == 1 && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY))
				Aircheck.show_msg(context, R.string.storage, R.string.ext_ro);
		}
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getBoolean(index, false);
	}
	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// With nothing persisted, false is used; the value is written back so it is stored either
		// way.
		boolean s = restoreValue? getPersistedBoolean(false): (Boolean) defaultValue;
		i_storage = s? 1: 0;
		persistBoolean(s);
		setSummary(storage_strs[i_storage]);
	}
	
	boolean getStorage() { // package private
		return i_storage == 1;
	}
	
	private class sel_OnClickListener implements DialogInterface.OnClickListener {
		
		/** Invoked when an item in the dialog is selected. */
		@Override
		public void onClick(DialogInterface dialog, int which) {
			sel_i_storage = which;
		}
		
	}
	
}
