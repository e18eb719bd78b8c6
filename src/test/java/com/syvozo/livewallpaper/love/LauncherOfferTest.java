/*
 * Robolectric tests that follow the launcher offer from start to end. The engine starts
 * PopActivity when a given package is missing. The dialog's buttons then either start
 * DownloadService or do nothing. The service downloads from the download_url setting, served here
 * by a local HTTP server, and posts progress and done notifications. Finally InstallActivity hands
 * the finished file to the installer. The tests share the static DownloadService.isCompleted flag,
 * so each test that depends on it sets it first instead of trusting what an earlier test left
 * behind.
 */
package com.syvozo.livewallpaper.love;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LauncherOfferTest {

	private HttpServer server;

	@After
	public void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * Takes the next recorded activity start from the application's queue; it returns null once
	 * the queue is empty, which is how the tests assert that nothing was started.
	 */
	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void engineOffersTheLauncherOnceWhenItIsNotInstalled() {
		LoveWallpaperService.LoveEngine engine = WallpaperHost.start(LoveWallpaperServiceTest.frame());
		engine.onVisibilityChanged(true);
		assertEquals(PopActivity.class.getName(), nextStarted().getComponent().getClassName());
		// Hiding and then showing the same engine must start nothing more.
		engine.onVisibilityChanged(false);
		engine.onVisibilityChanged(true);
		assertNull(nextStarted());

		// With the package now present, a fresh engine on a fresh frame must also start nothing.
		PackageInfo launcher = new PackageInfo();
		launcher.packageName = "com.gau.go.launcherex";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(launcher);
		WallpaperHost.start(LoveWallpaperServiceTest.frame()).onVisibilityChanged(true);
		assertNull(nextStarted());
	}

	@Test
	public void dialogYesStartsTheDownloadAndNoJustCloses() {
		Activity pop = Robolectric.setupActivity(PopActivity.class);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(pop.getString(R.string.launcher_title), shadowOf(dialog).getTitle().toString());
		assertEquals(pop.getString(R.string.launcher_sumary), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs any work the click posted to the main looper before the started service and the
		// finishing state are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DownloadService.class.getName(), shadowOf(pop).getNextStartedService().getComponent().getClassName());
		assertTrue(pop.isFinishing());

		pop = Robolectric.setupActivity(PopActivity.class);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(pop).getNextStartedService());
		assertTrue(pop.isFinishing());
	}

	/** Serves the body with the status at /launcher.apk on this machine and points the setting at it */
	private void serve(int status, byte[] body) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/launcher.apk", exchange -> {
			// For an empty body the length 0 puts HttpServer into chunked mode, and closing the
			// stream ends the response with no bytes, as the 404 test needs.
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// Commits synchronously, so the URL is stored before the service starts and reads it.
		LoveWallpaperServiceTest.settings()
				.putString("download_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/launcher.apk")
				.commit();
	}

	private static Notification notification(int id) {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	/**
	 * Polls up to 200 times, 50 ms apart, which is about 10 seconds, because the download runs off
	 * the test thread; the last assert fails the test if the condition never became true.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void downloadWritesTheFileWithProgressThenOffersTheInstall() throws Exception {
		// Fills 35 KiB with bytes that cycle 0 to 255 through the cast (i = 256 becomes 0), so a
		// dropped or misplaced chunk changes the file and fails assertArrayEquals.
		byte[] apk = new byte[35 * 1024];
		for (int i = 0; i < apk.length; i++) {
			apk[i] = (byte) i;
		}
		serve(200, apk);
		// Reset because another test may have left the static flag true.
		DownloadService.isCompleted = false;
		ServiceController<DownloadService> download = Robolectric.buildService(DownloadService.class).create();
		// Keeps the service's own handler so the replacement below can hand every message to it
		// directly; sendMessage, sendMessageDelayed, sendEmptyMessage and post all route through
		// sendMessageAtTime in Handler, so this one override catches them all, and returning true
		// reports each message as accepted.
		Handler handler = download.get().handler;
		// The main thread takes each message as soon as it is sent, the last one included
		download.get().handler = new Handler(Looper.getMainLooper()) {
			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				handler.handleMessage(msg);
				return true;
			}
		};
		download.startCommand(0, 1);
		// The progress notification must already exist when startCommand returns.
		assertEquals(R.layout.notification, notification(DownloadService.NOTIFICATION_ID).contentView.getLayoutId());

		await(() -> notification(DownloadService.DONE_ID) != null);
		// Runs what the last messages posted to the main looper, such as cancelling the progress
		// notification, before the file and the notifications are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(apk, Files.readAllBytes(DownloadService.targetFile().toPath()));
		assertNull(notification(DownloadService.NOTIFICATION_ID));
		Notification done = notification(DownloadService.DONE_ID);
		assertEquals(R.layout.install, done.contentView.getLayoutId());
		assertEquals(InstallActivity.class.getName(),
				shadowOf(done.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void serverErrorCancelsTheProgressNotification() throws Exception {
		// An error status with an empty body must cancel the progress notification and must never
		// post the done notification.
		serve(404, new byte[0]);
		Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
		await(() -> notification(DownloadService.NOTIFICATION_ID) == null);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(notification(DownloadService.DONE_ID));
	}

	@Test
	public void installOpensThePackageInstallerOnceTheDownloadIsComplete() {
		// With the flag clear the activity still finishes but starts nothing; with the flag set it
		// starts a VIEW intent of the APK type on targetFile, whose path must end in the download
		// folder's file name.
		DownloadService.isCompleted = false;
		assertTrue(Robolectric.setupActivity(InstallActivity.class).isFinishing());
		assertNull(nextStarted());

		DownloadService.isCompleted = true;
		assertTrue(Robolectric.setupActivity(InstallActivity.class).isFinishing());
		Intent install = nextStarted();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(DownloadService.targetFile()), install.getData());
		assertTrue(install.getData().getPath().endsWith("download/go_launcher_ex_526.apk"));
	}
}
