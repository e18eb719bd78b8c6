/*
 * Opens the system package installer on the file DownloadService wrote, but only once its static
 * isCompleted flag is set, and finishes in every case without showing any screen of its own.
 */
package com.syvozo.livewallpaper.love;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class InstallActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (DownloadService.isCompleted) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(DownloadService.targetFile()),
					"application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		finish();
	}
}
