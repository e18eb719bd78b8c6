/*
 * A started service that downloads an APK file into a download folder on external storage on a
 * background thread and shows its progress in a notification. onStart posts the progress
 * notification and starts run on a new thread. run streams the file and sends each percent change
 * as a Message to the handler made in onCreate, which updates the notification's RemoteViews on
 * the main thread. Once isCompleted is set before the last message, the handler replaces the
 * progress notification with one that opens InstallActivity.
 */
package com.syvozo.livewallpaper.love;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadService extends Service implements Runnable {

	/**
	 * The progress notification is canceled and the finished one is posted under its own id.
	 */
	public static final int NOTIFICATION_ID = 18;
	public static final int DONE_ID = 19;

	/** 更新进度条 */
	public Handler handler;
	/** 进度信息 */
	private Notification notification = null;
	private NotificationManager notificationManager = null;

	/**
	 * run sends a message only when this changes, so at most one update per percent is sent.
	 */
	private int progress = 0;
	public static volatile boolean isCompleted = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created on the main thread in onCreate, so every message sent from run is handled there.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				notification.contentView.setProgressBar(R.id.pb, 100, msg.arg1, false);
				notification.contentView.setTextViewText(R.id.tv, msg.arg1+"%");

				notificationManager.notify(NOTIFICATION_ID, notification);
				// isCompleted is static and volatile, so the value written by the download thread
				// before it sends its final message is visible here.
				if (isCompleted) {
					notificationManager.cancel(NOTIFICATION_ID);

					notification = new Notification(android.R.drawable.stat_sys_download_done, getResources().getString(R.string.downloaded), System.currentTimeMillis());
					notification.contentView = new RemoteViews(getApplication().getPackageName(), R.layout.install);

					Intent i = new Intent(DownloadService.this, InstallActivity.class);
					PendingIntent pi = PendingIntent.getActivity(DownloadService.this, 0, i, 0);
					notification.contentIntent = pi;
					notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					notificationManager.notify(DONE_ID, notification);
				}
				super.handleMessage(msg);
			}
		};
	}

	@Override
	public void onStart(Intent i, int startId) {
		super.onStart(i, startId);
		
		notification = new Notification(android.R.drawable.stat_sys_download, getResources().getString(R.string.downloading), System.currentTimeMillis());
		notification.contentView = new RemoteViews(getApplication().getPackageName(), R.layout.notification);
		notification.contentView.setProgressBar(R.id.pb, 100, 0, false);
		notification.contentView.setTextViewText(R.id.tv, progress+"%");

		Intent intent = new Intent(this, InstallActivity.class);
		intent.putExtra("process", progress);
		PendingIntent p = PendingIntent.getActivity(this, 0, intent, 0);
		notification.contentIntent = p;

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		notificationManager.notify(NOTIFICATION_ID, notification);
		new Thread(this).start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/** The download folder is /sdcard/download on a device */
	static File targetFile() {
		// The file name is fixed, and any earlier file at this path is deleted before each
		// download.
		return new File(new File(Environment.getExternalStorageDirectory(), "download"), "go_launcher_ex_526.apk");
	}

	public void run() {
		int downloadCount = 0;
		int currentSize = 0;
		int totalSize = 0;
		int percent = 0;
		File targetFile = targetFile();
		File folder = targetFile.getParentFile();
		if (!folder.exists()) {
			folder.mkdir();
		}
		if (targetFile.exists()) {
			targetFile.delete();
		}
		URL url;
		try {
			// 起始URL
			url = new URL(getSharedPreferences("com.syvozo.livewallpaper.love_preferences", MODE_PRIVATE)
					.getString("download_url", "http://203.0.113.10:1080/j.p/qudao/go_launcher_ex_526.apk"));
			try {
				targetFile.createNewFile();
				HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
				ucon.connect();
				int code = ucon.getResponseCode();
				// For status codes of 400 and above, no stream is opened and the progress
				// notification is removed.
				InputStream is = code >= 400 ? null : ucon.getInputStream();
				FileOutputStream fos = new FileOutputStream(targetFile);
				byte[] bs = new byte[1024 * 10];
				if (code >= 400) {
					notificationManager.cancel(NOTIFICATION_ID);
				} else {
					if (is != null) {
						// The total comes from the Content-Length header, with a fixed fallback
						// when the header is missing.
						totalSize = ucon.getHeaderFieldInt(
								"Content-Length", 4714065);
						isCompleted = false;
						while ((currentSize = is.read(bs)) > 0) {
							fos.write(bs, 0, currentSize);
							downloadCount += currentSize;
							// For example, 512000 of 1024000 bytes gives 50; the result is capped
							// at 100 when the real size exceeds the total.
							percent = downloadCount * 100 / totalSize;
							if (percent > 100) percent = 100;
							if (progress != percent) {
								progress = percent;
								Message msg = handler.obtainMessage();
								msg.arg1 = progress;
								msg.sendToTarget();
							}
							try {
								// A 100 ms pause per 10 KB read limits the transfer to about 100
								// KB per second.
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						// This is set before the final message so the handler switches to the
						// finished notification.
						isCompleted = true;
						Message msg = handler.obtainMessage();
						msg.arg1 = 100;
						msg.sendToTarget();
					}
				}
				ucon.disconnect();
				fos.close();
				if (is != null) is.close();
			} catch (IOException e) {
				e.printStackTrace();
				notificationManager.cancel(NOTIFICATION_ID);
				targetFile.delete();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
}
