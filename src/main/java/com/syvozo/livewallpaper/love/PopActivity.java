/*
 * An activity with no layout that only shows a dialog offering a launcher download. Yes starts
 * DownloadService and finishes; No and back-cancel just finish, so the activity never remains
 * behind the dialog.
 */
package com.syvozo.livewallpaper.love;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

public class PopActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		new AlertDialog.Builder(this)
			.setTitle(R.string.launcher_title)
			.setIcon(R.drawable.launcher)
			.setMessage(R.string.launcher_sumary)
			.setPositiveButton(R.string.alertyes, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
					// The service's onStart posts the progress notification and starts the
					// download thread.
					Intent intent = new Intent(PopActivity.this, DownloadService.class);
					PopActivity.this.startService(intent);
					
					PopActivity.this.finish();
				}

			})
			.setNegativeButton(R.string.alertno, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
					PopActivity.this.finish();
				}

			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					PopActivity.this.finish();
				}

			})
			.create()
			.show();
	}
}
