/*
 * A preference row that shows an image and, optionally, a replacement title. Both are given as
 * resource ids through the unnamespaced "img" and "txt" XML attributes, and the row stores no
 * value. onBindView writes them into the views with ids pref_img and pref_title, so the row's
 * layout must contain both.
 */
package com.syvozo.livewallpaper.love;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ImageOptionPreference extends Preference {

	private int imageResId = R.drawable.icon;
	private int textResId = 0;

	public ImageOptionPreference(Context context) {
		super(context);
	}

	public ImageOptionPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A missing or zero img falls back to the app icon; a zero txt leaves the title as the
		// base class set it.
		imageResId = attrs.getAttributeResourceValue(null, "img", 0);
		if (imageResId == 0) {
			imageResId = R.drawable.icon;
		}
		textResId = attrs.getAttributeResourceValue(null, "txt", 0);
	}

	public ImageOptionPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		imageResId = attrs.getAttributeResourceValue(null, "img", 0);
		if (imageResId == 0) {
			imageResId = R.drawable.icon;
		}
		textResId = attrs.getAttributeResourceValue(null, "txt", 0);
	}

	/**
	 * 强制不可保持状态，本控件的值无需保存
	 */
	public boolean isPersistent() {
		return false;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		ImageView imageView = view.findViewById(R.id.pref_img);
		imageView.setImageResource(imageResId);
		if (textResId != 0) {
			TextView titleView = view.findViewById(R.id.pref_title);
			titleView.setText(textResId);
		}
	}

}
