/*
 * Robolectric tests that check LoveWallpaperService's engine. WallpaperHost draws the engine's
 * frames into a 480 by 800 bitmap, and the tests count pixels in boxes of that bitmap. Settings go
 * into the same preferences file the settings screen uses, and other test classes reuse these
 * helpers. The particle array is read by reflection. nextFrame shows whether the engine has
 * scheduled another frame on the main looper.
 */
package com.syvozo.livewallpaper.love;

import static com.syvozo.livewallpaper.love.WallpaperHost.runFrames;
import static com.syvozo.livewallpaper.love.WallpaperHost.start;
import static com.syvozo.livewallpaper.love.WallpaperHost.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoveWallpaperServiceTest {

	/**
	 * Returns an editor for the preferences file the engine reads; callers must commit before
	 * starting or re-showing an engine.
	 */
	static SharedPreferences.Editor settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(
				"com.syvozo.livewallpaper.love_preferences", Context.MODE_PRIVATE).edit();
	}

	static Bitmap frame() {
		return Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
	}

	/** Pixels of the frame inside the box that match the test */
	static int count(Bitmap frame, int left, int top, int right, int bottom, java.util.function.IntPredicate test) {
		int[] pixels = new int[frame.getWidth() * frame.getHeight()];
		frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
		int n = 0;
		for (int y = top; y < bottom; y++) {
			for (int x = left; x < right; x++) {
				n += test.test(pixels[y * frame.getWidth() + x]) ? 1 : 0;
			}
		}
		return n;
	}

	static int count(Bitmap frame, int color) {
		return count(frame, 0, 0, frame.getWidth(), frame.getHeight(), c -> c == color);
	}

	/**
	 * Returns the array object the engine itself holds, so assertSame shows whether showing the
	 * engine again rebuilt the particles.
	 */
	static LoveWallpaperService.LoveEngine.Particle[] particles(LoveWallpaperService.LoveEngine engine) throws Exception {
		Field field = LoveWallpaperService.LoveEngine.class.getDeclaredField("particles");
		field.setAccessible(true);
		return (LoveWallpaperService.LoveEngine.Particle[]) field.get(engine);
	}

	/**
	 * Duration.ZERO means nothing is queued, which the tests read as the engine having stopped
	 * scheduling frames.
	 */
	static Duration nextFrame() {
		return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
	}

	@Test
	public void visibleEngineDrawsDiscsOrTintedHeartsInTheChosenColoursUntilHidden() {
		assertTrue(Robolectric.setupService(LoveWallpaperService.class).onCreateEngine()
				instanceof LoveWallpaperService.LoveEngine);
		settings().putString("style", "0").putBoolean("customized", true)
				.putInt("color", Color.RED).putInt("bgcolor", Color.BLUE).commit();
		Bitmap frame = frame();
		LoveWallpaperService.LoveEngine engine = start(frame);
		engine.onVisibilityChanged(true);
		runFrames(20);
		// 480 × 800 / 2 = 192000, so the background colour must fill more than half of the frame,
		// with more than 20 pixels in the particle colour.
		assertTrue(count(frame, Color.BLUE) > 480 * 800 / 2);
		assertTrue(count(frame, Color.RED) > 20);
		assertNotEquals(Duration.ZERO, nextFrame());

		// Hiding the engine removes its queued frame; the settings changed next take effect when
		// it is shown again.
		engine.onVisibilityChanged(false);
		assertEquals(Duration.ZERO, nextFrame());
		settings().putString("style", "1").putInt("color", Color.GREEN).putInt("bgcolor", Color.BLACK).commit();
		engine.onVisibilityChanged(true);
		runFrames(20);
		assertTrue(count(frame, Color.BLACK) > 480 * 800 / 2);
		assertTrue(count(frame, Color.GREEN) > 20);

		// Losing the surface also leaves no frame queued.
		engine.onSurfaceDestroyed(null);
		assertEquals(Duration.ZERO, nextFrame());
	}

	@Test
	public void newSurfaceSizeIsUsedForDrawing() {
		Bitmap frame = frame();
		LoveWallpaperService.LoveEngine engine = start(frame);
		engine.onVisibilityChanged(true);
		// The engine is told 200 by 300 while the bitmap stays 480 by 800; after clearing to
		// transparent, the 200 × 300 corner must be fully opaque, and the lower-right quarter
		// (96000 pixels) must have fewer than 1000 painted pixels.
		engine.onSurfaceChanged(null, PixelFormat.RGBA_8888, 200, 300);
		frame.eraseColor(0);
		runFrames(5);
		assertEquals(200 * 300, count(frame, 0, 0, 200, 300, c -> Color.alpha(c) == 255));
		assertTrue(count(frame, 240, 400, 480, 800, c -> c != 0) < 1000);
	}

	@Test
	public void changedCountRebuildsTheParticles() throws Exception {
		settings().putInt("count", 50).commit();
		LoveWallpaperService.LoveEngine engine = start(frame());
		engine.onVisibilityChanged(true);
		LoveWallpaperService.LoveEngine.Particle[] particles = particles(engine);
		assertEquals(50, particles.length);
		engine.onVisibilityChanged(false);
		// The same count of 50 when shown again keeps the same array.
		engine.onVisibilityChanged(true);
		assertSame(particles, particles(engine));

		// A tap selects a particle past the tenth, away from the touch point; then fewer particles:
		// the next tap must not reach for the old selection.
		settings().putInt("count", 200).commit();
		engine.onVisibilityChanged(true);
		runFrames(10);
		// Five points, all off screen, give a DOWN, three MOVEs and an UP.
		touch(engine, -900, -900, -1000, -1000, -1000, -1000, -1000, -1000, -1000, -1000);
		runFrames(1);
		LoveWallpaperService.LoveEngine.Particle[] all = particles(engine);
		// Starting from the last particle, steps k back whenever an earlier particle's box of its
		// own size covers particle k, and restarts the scan, so the tap lands on particle k alone;
		// k must be at least 10 so it lies past the new count.
		int k = all.length - 1;
		for (int i = 0; i < k; i++) {
			if (Math.abs(all[i].x - all[k].x) < all[i].size && Math.abs(all[i].y - all[k].y) < all[i].size) {
				k--;
				i = -1;
			}
		}
		assertTrue(k >= 10);
		touch(engine, all[k].x, all[k].y, all[k].x, all[k].y);
		settings().putInt("count", 10).commit();
		engine.onVisibilityChanged(true);
		// Passes by throwing nothing once the array has shrunk to 10.
		touch(engine, 0, 0, 0, 0);
	}

	@Test
	public void scrollMakesNearbyParticlesDodgeAndFlingBrightensAll() throws Exception {
		LoveWallpaperService.LoveEngine engine = start(frame());
		engine.onVisibilityChanged(true);
		runFrames(10);
		LoveWallpaperService.LoveEngine.Particle[] particles = particles(engine);
		float x = particles[0].targetX, y = particles[0].targetY;
		// A scroll from 50 px below and to the right of the first particle's target onto that
		// target; after one frame, state 1 must mark exactly the particles whose targets lie
		// within 120 px of it.
		touch(engine, x + 50, y + 50, x, y, x, y);
		boolean[] near = new boolean[particles.length];
		for (int i = 0; i < particles.length; i++) {
			near[i] = Math.hypot(particles[i].targetX - x, particles[i].targetY - y) < 120;
		}
		runFrames(1);
		for (int i = 0; i < particles.length; i++) {
			assertEquals(near[i], particles[i].state == 1);
		}

		// A fling of 100 px right and 50 px down every 50 ms, about 2000 and 1000 px/s, must at
		// once set red to 250 and size to at least 20 on every particle, before any frame runs.
		touch(engine, 100, 100, 200, 150, 300, 200, 400, 250);
		for (LoveWallpaperService.LoveEngine.Particle p : particles) {
			assertEquals(250, p.red);
			assertTrue(p.size >= 20);
		}
	}

	/** Taps on the first particle and draws the quote's frames */
	static Bitmap tapAndDraw() throws Exception {
		settings().putString("style", "0").putBoolean("customized", true).putInt("color", Color.RED)
				.putInt("bgcolor", Color.BLACK).putInt("fontcolor", Color.GREEN).commit();
		Bitmap frame = frame();
		LoveWallpaperService.LoveEngine engine = start(frame);
		engine.onVisibilityChanged(true);
		runFrames(10);
		LoveWallpaperService.LoveEngine.Particle particle = particles(engine)[0];
		touch(engine, particle.x, particle.y, particle.x, particle.y);
		runFrames(60);
		return frame;
	}

	static int redNearLeftEdge(Bitmap frame) {
		// A 120 by 120 box at the left edge holding 14400 pixels; more than 8000 red pixels means
		// a large dot was drawn there.
		return count(frame, 0, 340, 120, 460, c -> c == Color.RED);
	}

	static int text(Bitmap frame) {
		// Counts pixels whose green channel is above 128 as text, since the text is green while
		// the particles are red on black.
		return count(frame, 0, 0, 480, 800, c -> Color.green(c) > 128);
	}

	@Test
	public void tapMovesAParticleToTheLeftEdgeAndWritesItsQuote() throws Exception {
		Bitmap frame = tapAndDraw();
		assertTrue(redNearLeftEdge(frame) > 8000);
		assertTrue(text(frame) > 200);
	}

	@Test
	public void quoteAndDotSettingsRuleTheTap() throws Exception {
		// With quote off there is no text and no large dot; with quote on and showdot off the text
		// shows but the dot does not.
		settings().putBoolean("quote", false).commit();
		Bitmap frame = tapAndDraw();
		assertEquals(0, text(frame));
		assertTrue(redNearLeftEdge(frame) < 4000);

		settings().putBoolean("quote", true).putBoolean("showdot", false).commit();
		frame = tapAndDraw();
		assertTrue(text(frame) > 200);
		assertTrue(redNearLeftEdge(frame) < 4000);
	}

	@Test
	public void packageManagerFindsTheWallpaperWithItsMetaData() {
		// Exactly one service must answer the wallpaper interface, and its meta-data must point at
		// R.xml.livewallpaper.
		List<ResolveInfo> services = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
		assertEquals(1, services.size());
		assertEquals(LoveWallpaperService.class.getName(), services.get(0).serviceInfo.name);
		assertEquals(R.xml.livewallpaper, services.get(0).serviceInfo.metaData.getInt(WallpaperService.SERVICE_META_DATA));
	}
}
