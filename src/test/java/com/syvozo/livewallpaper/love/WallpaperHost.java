/*
 * Lifecycle calls reach the engine only through start, in the order create, surface created, then
 * surface changed to the frame's size. Callers then make the engine visible themselves. Frames run
 * one main-looper task at a time through runFrames. touch builds a single gesture whose points are
 * 50 ms apart in event time. The other test classes reuse start, runFrames and touch, so changes
 * to them affect every engine test.
 */
package com.syvozo.livewallpaper.love;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: plays the wallpaper host's part under Robolectric. It starts LoveWallpaperService,
 * hands a LoveEngine a surface that draws into a Bitmap, makes it visible, runs frames, taps once
 * and writes the frame to target/wallpaper.png. Run it with: mvn test -Dtest=WallpaperHost
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperHost {

	/** A surface whose canvas draws into the given bitmap */
	static class BitmapSurface implements SurfaceHolder {
		/**
		 * Shared with the caller, who reads each drawn frame straight from this bitmap.
		 */
		final Bitmap bitmap;

		BitmapSurface(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		/**
		 * Each lock returns a new canvas on the bitmap, so drawing lands at once and
		 * unlockCanvasAndPost has nothing left to post.
		 */
		public Canvas lockCanvas() {
			return new Canvas(bitmap);
		}

		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		public void unlockCanvasAndPost(Canvas canvas) {
		}

		/**
		 * Always the bitmap's size, even after the engine is told a different size through
		 * onSurfaceChanged.
		 */
		public Rect getSurfaceFrame() {
			return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		}

		/**
		 * There is no real surface, and the callback and format methods do nothing, so the engine
		 * sees the surface lifecycle only through the explicit calls in start.
		 */
		public Surface getSurface() {
			return null;
		}

		public boolean isCreating() {
			return false;
		}

		public void addCallback(Callback callback) {
		}

		public void removeCallback(Callback callback) {
		}

		public void setType(int type) {
		}

		public void setFixedSize(int width, int height) {
		}

		public void setSizeFromLayout() {
		}

		public void setFormat(int format) {
		}

		public void setKeepScreenOn(boolean screenOn) {
		}
	}

	/** Starts the service and gives its engine a surface of the frame's size */
	static LoveWallpaperService.LoveEngine start(Bitmap frame) {
		LoveWallpaperService service = Robolectric.setupService(LoveWallpaperService.class);
		final SurfaceHolder holder = new BitmapSurface(frame);
		// The anonymous subclass makes the engine's own getSurfaceHolder calls return the bitmap
		// surface; the service.new form is required because LoveEngine is an inner class of the
		// service.
		LoveWallpaperService.LoveEngine engine = service.new LoveEngine() {
			@Override
			public SurfaceHolder getSurfaceHolder() {
				return holder;
			}
		};
		// The engine is not yet visible after these calls; frames start only once the caller calls
		// onVisibilityChanged(true).
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, frame.getWidth(), frame.getHeight());
		return engine;
	}

	/** Runs the given number of scheduled frames */
	static void runFrames(int frames) {
		for (int i = 0; i < frames; i++) {
			// Each call runs the next queued main-looper task, which counts as one frame only
			// while the engine's frame is the only task queued.
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	/** A finger that goes down and up along the given x, y pairs, 50 ms apart */
	static void touch(LoveWallpaperService.LoveEngine engine, float... points) {
		long down = SystemClock.uptimeMillis();
		// Two values per point: with four values last is 1, giving DOWN then UP; with two values
		// last is 0, giving only a DOWN; an odd trailing value is ignored.
		int last = points.length / 2 - 1;
		for (int i = 0; i <= last; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN
					: i == last ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			engine.onTouchEvent(MotionEvent.obtain(down, down + 50 * i, action, points[2 * i], points[2 * i + 1], 0));
		}
	}

	@Test
	public void drawWallpaper() throws IOException {
		// Runs 100 frames, taps at the centre, runs 60 more frames, and then writes the PNG under
		// target, relative to the working directory.
		Bitmap frame = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		LoveWallpaperService.LoveEngine engine = start(frame);
		engine.onVisibilityChanged(true);
		runFrames(100);
		touch(engine, 240, 400, 240, 400);
		runFrames(60);
		File png = new File("target/wallpaper.png");
		try (OutputStream out = new FileOutputStream(png)) {
			frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wallpaper frame written to " + png.getAbsolutePath());
	}
}
