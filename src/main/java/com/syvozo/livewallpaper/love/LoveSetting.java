/*
 * A settings screen built from R.xml.setting. Clicking the preference keyed "about" opens a mail
 * composer through ACTION_VIEW on a mailto URI, and every click is then passed on to the default
 * handling.
 */
package com.syvozo.livewallpaper.love;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

public class LoveSetting extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		if ("about".equals(preference.getKey())) {
			Uri uri = Uri.parse("mailto:support@mail.example");   
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
}
