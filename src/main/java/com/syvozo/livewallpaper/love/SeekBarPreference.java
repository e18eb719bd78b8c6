/*
 * A dialog preference that edits an integer from min to max with a SeekBar and shows the number,
 * plus an optional unit suffix, above it. The SeekBar runs only from 0 to range, so values are
 * shifted by offset = -min for display and shifted back in onProgressChanged. When the preference
 * persists, each slider move stores the value at once; onDialogClosed commits it again on OK and
 * restores savedValue on cancel.
 */
package com.syvozo.livewallpaper.love;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

	private SeekBar seekBar;
	private TextView valueView;
	private TextView messageView;

	private Context context;

	private String unitSuffix;

	private String dialogMessage;

	/**
	 * With the default min of -100 and max of 100, range is 200 and offset is 100, so value 0 sits
	 * at progress 100.
	 */
	private int max, defaultValue, min, offset;
	private int value = 1, savedValue = 1;
	private int range;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		// Most attributes are read from the android namespace; min is read without a namespace.
		String res = "http://schemas.android.com/apk/res/android";
		int attrID = attrs.getAttributeResourceValue(res, "dialogMessage", 0);
		if (attrID != 0) {
			dialogMessage = context.getResources().getString(attrID);
		} else {
			dialogMessage = "";
		}
		// The "text" attribute is appended to the shown number as a unit; null means no suffix.
		unitSuffix = attrs.getAttributeValue(res, "text");

		max = attrs.getAttributeIntValue(res, "max", 100);
		min = attrs.getAttributeIntValue(null, "min", -100);

		range = max - min;
		offset = -min;
		defaultValue = attrs.getAttributeIntValue(res, "defaultValue", 50);
	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(6, 6, 6, 6);

		messageView = new TextView(context);
		if (dialogMessage != null) {
			messageView.setText(dialogMessage);
		}
		layout.addView(messageView);

		// The stored value is reloaded each time the dialog view is built; savedValue is what
		// cancel returns to.
		if (shouldPersist()) {
			value = getPersistedInt(defaultValue);
		}
		savedValue = value;

		valueView = new TextView(context);
		valueView.setGravity(Gravity.CENTER_HORIZONTAL);
		valueView.setTextSize(32);
		String text = String.valueOf(value);
		valueView.setText(unitSuffix != null ? text + unitSuffix : text);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(valueView, params);

		seekBar = new SeekBar(context);
		layout.addView(seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		seekBar.setMax(range);
		seekBar.setOnSeekBarChangeListener(this);
		// For example, value 30 with offset 100 gives progress 130.
		seekBar.setProgress(value + offset);
		return layout;
	}

	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		seekBar.setMax(range);
		seekBar.setProgress(value + offset);
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		super.onSetInitialValue(restore, defaultValue);
		if (restore) {
			// When restoring without persistence, the value falls back to 1.
			value = shouldPersist() ? getPersistedInt(this.defaultValue) : 1;
		} else {
			value = (Integer) defaultValue;
		}
		savedValue = value;
	}

	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
		// Progress 130 with offset 100 gives value 30; the value is stored on every change, so it
		// follows the slider even before OK.
		this.value = value - offset;
		String text = String.valueOf(this.value);
		valueView.setText(unitSuffix != null ? text + unitSuffix : text);
		if (shouldPersist()) {
			persistInt(this.value);
		}
	}

	public void onStartTrackingTouch(SeekBar seek) {
	}

	public void onStopTrackingTouch(SeekBar seek) {
	}

	public void setMax(int max) {
		this.max = max;
	}

	public int getMax() {
		return max;
	}

	public void setProgress(int progress) {
		if (seekBar != null) {
			seekBar.setProgress(this.value + offset);
		}
	}

	public int getProgress() {
		return value;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			savedValue = this.value;
			SharedPreferences.Editor editor = getEditor();
			editor.putInt(getKey(), this.value);
			editor.commit();
			callChangeListener(this.value);
		} else {
			// Moving the bar back fires onProgressChanged, which also persists the restored value.
			value = savedValue;
			setProgress(value);
		}
		super.onDialogClosed(positiveResult);
	}
}
