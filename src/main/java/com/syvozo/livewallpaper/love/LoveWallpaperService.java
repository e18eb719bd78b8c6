/*
 * Runs an animated wallpaper. The service reads the display size and builds a new engine on each
 * request. That engine keeps an array of particles and, while visible, updates, draws and
 * reschedules them about every 40 ms. Each frame eases every particle's position, size and colour
 * a fraction of the way toward its targets, while scrolling, flinging and a periodic random effect
 * rewrite those targets. When quotes are enabled, a single tap selects one particle, parks it at
 * the left edge and draws its quote and author beside it. Screen size lives in service fields that
 * the engine reads and overwrites, and settings are reloaded from shared preferences each time the
 * wallpaper becomes visible.
 */
package com.syvozo.livewallpaper.love;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * Live wallpaper of floating particles that show love quotes when tapped.
 */
public class LoveWallpaperService extends WallpaperService {

	/**
	 * Row-major 4x5 colour matrix that starts as the identity. drawParticles writes the red, green
	 * and blue offsets at indices 4, 9 and 14 before each bitmap draw, so this static array is
	 * mutable state shared by every engine.
	 */
	private static final float[] colorMatrixValues = { 1, 0, 0, 0, 0, 0, 1, 0,
			0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0 };

	/**
	 * Outline points for arrangeInHeart, read as {x, y} pairs. Particle i uses entry floor(i *
	 * 3.6) modulo the array length, so the table wraps when the particles step past its end.
	 */
	private final static int[][] heartPositions = { { 707, 359 }, { 707, 359 },
			{ 707, 359 }, { 707, 359 }, { 708, 358 }, { 711, 354 },
			{ 713, 352 }, { 714, 348 }, { 716, 345 }, { 720, 335 },
			{ 721, 334 }, { 722, 333 }, { 724, 332 }, { 725, 330 },
			{ 727, 327 }, { 731, 322 }, { 734, 320 }, { 737, 318 },
			{ 740, 314 }, { 743, 312 }, { 745, 311 }, { 749, 309 },
			{ 753, 308 }, { 757, 306 }, { 761, 303 }, { 764, 302 },
			{ 767, 302 }, { 771, 301 }, { 774, 301 }, { 778, 301 },
			{ 783, 301 }, { 786, 301 }, { 790, 300 }, { 796, 300 },
			{ 801, 300 }, { 805, 300 }, { 809, 300 }, { 811, 300 },
			{ 815, 302 }, { 817, 303 }, { 820, 305 }, { 822, 306 },
			{ 824, 307 }, { 827, 309 }, { 830, 311 }, { 834, 313 },
			{ 836, 314 }, { 838, 316 }, { 841, 318 }, { 844, 321 },
			{ 845, 324 }, { 847, 326 }, { 849, 328 }, { 852, 332 },
			{ 853, 334 }, { 855, 336 }, { 857, 337 }, { 858, 339 },
			{ 860, 341 }, { 862, 345 }, { 863, 349 }, { 863, 352 },
			{ 864, 356 }, { 864, 359 }, { 865, 362 }, { 866, 364 },
			{ 868, 368 }, { 869, 372 }, { 870, 377 }, { 871, 381 },
			{ 872, 384 }, { 872, 388 }, { 872, 392 }, { 872, 395 },
			{ 872, 399 }, { 872, 401 }, { 872, 405 }, { 872, 409 },
			{ 871, 412 }, { 870, 417 }, { 869, 419 }, { 869, 422 },
			{ 867, 427 }, { 866, 429 }, { 865, 434 }, { 863, 438 },
			{ 862, 442 }, { 861, 443 }, { 860, 445 }, { 857, 448 },
			{ 854, 451 }, { 852, 454 }, { 849, 456 }, { 846, 459 },
			{ 843, 460 }, { 836, 466 }, { 835, 466 }, { 833, 467 },
			{ 821, 475 }, { 820, 477 }, { 819, 478 }, { 817, 481 },
			{ 815, 483 }, { 811, 486 }, { 808, 487 }, { 803, 491 },
			{ 802, 491 }, { 800, 492 }, { 795, 493 }, { 791, 497 },
			{ 789, 498 }, { 786, 498 }, { 780, 502 }, { 772, 507 },
			{ 770, 510 }, { 767, 511 }, { 762, 516 }, { 758, 520 },
			{ 756, 524 }, { 753, 527 }, { 750, 529 }, { 746, 532 },
			{ 741, 534 }, { 736, 537 }, { 732, 538 }, { 731, 539 },
			{ 735, 537 }, { 735, 537 }, { 735, 537 }, { 730, 543 },
			{ 729, 546 }, { 727, 551 }, { 726, 553 }, { 723, 555 },
			{ 721, 558 }, { 715, 568 }, { 714, 570 }, { 714, 572 },
			{ 713, 575 }, { 708, 585 }, { 708, 586 }, { 707, 586 },
			{ 704, 583 }, { 704, 359 }, { 704, 359 }, { 700, 356 },
			{ 698, 352 }, { 697, 350 }, { 696, 345 }, { 694, 343 },
			{ 693, 340 }, { 690, 335 }, { 688, 335 }, { 687, 334 },
			{ 683, 332 }, { 681, 329 }, { 677, 326 }, { 675, 323 },
			{ 672, 319 }, { 669, 314 }, { 668, 312 }, { 663, 310 },
			{ 660, 310 }, { 656, 310 }, { 653, 309 }, { 647, 309 },
			{ 644, 308 }, { 642, 308 }, { 637, 307 }, { 632, 303 },
			{ 628, 301 }, { 624, 297 }, { 621, 297 }, { 619, 297 },
			{ 616, 297 }, { 616, 298 }, { 616, 299 }, { 614, 300 },
			{ 620, 302 }, { 620, 302 }, { 620, 302 }, { 618, 302 },
			{ 612, 302 }, { 605, 302 }, { 598, 302 }, { 596, 303 },
			{ 594, 305 }, { 592, 307 }, { 590, 309 }, { 586, 310 },
			{ 583, 313 }, { 582, 315 }, { 579, 319 }, { 576, 320 },
			{ 573, 323 }, { 571, 325 }, { 569, 327 }, { 563, 329 },
			{ 560, 333 }, { 558, 336 }, { 557, 338 }, { 556, 341 },
			{ 555, 343 }, { 551, 346 }, { 549, 349 }, { 549, 354 },
			{ 549, 357 }, { 547, 361 }, { 546, 367 }, { 543, 372 },
			{ 542, 375 }, { 541, 380 }, { 540, 381 }, { 540, 382 },
			{ 540, 382 }, { 540, 382 }, { 540, 382 }, { 540, 384 },
			{ 540, 386 }, { 540, 389 }, { 539, 391 }, { 539, 394 },
			{ 539, 398 }, { 539, 404 }, { 539, 408 }, { 539, 412 },
			{ 539, 416 }, { 540, 423 }, { 542, 428 }, { 544, 433 },
			{ 549, 436 }, { 552, 439 }, { 555, 442 }, { 557, 445 },
			{ 560, 448 }, { 562, 452 }, { 564, 459 }, { 565, 461 },
			{ 560, 449 }, { 560, 449 }, { 561, 450 }, { 571, 458 },
			{ 580, 466 }, { 584, 469 }, { 587, 473 }, { 589, 476 },
			{ 591, 477 }, { 575, 466 }, { 575, 466 }, { 575, 466 },
			{ 576, 466 }, { 582, 471 }, { 587, 475 }, { 590, 477 },
			{ 594, 481 }, { 598, 484 }, { 601, 489 }, { 604, 491 },
			{ 607, 495 }, { 611, 496 }, { 617, 498 }, { 622, 500 },
			{ 626, 501 }, { 629, 504 }, { 633, 508 }, { 636, 510 },
			{ 642, 515 }, { 650, 522 }, { 651, 525 }, { 655, 528 },
			{ 657, 529 }, { 660, 530 }, { 663, 530 }, { 667, 533 },
			{ 671, 534 }, { 676, 536 }, { 679, 537 }, { 681, 539 },
			{ 683, 540 }, { 676, 536 }, { 676, 536 }, { 676, 536 },
			{ 679, 539 }, { 684, 546 }, { 687, 548 }, { 689, 551 },
			{ 692, 554 }, { 696, 558 }, { 698, 563 }, { 701, 567 },
			{ 702, 571 }, { 704, 574 }, { 705, 577 }, { 706, 579 },
			{ 707, 580 }, { 708, 582 }, { 709, 586 } };

	/**
	 * quotes[i] is shown with authors[i]. A particle picks its index from quotes.length, so
	 * authors must hold at least as many entries; both hold 30.
	 */
	private final static String[] quotes = {
			"\"A kiss is a lovely trick, designed by nature, to stop words when speech becomes superfluous.\"",
			"\"My night has become a sunny dawn because of you.\"",
			"\"In real love you want the other person's good. In romantic love you want the other person.\"",
			"\"In dreams and in love there are no impossibilities.\"",
			"\"Love is composed of a single soul inhabiting two bodies.\"",
			"\"Each moment of a happy lover's hour is worth an age of dull and common life.\"",
			"\"Your words are my food, your breath my wine. You are everything to me.\"",
			"\"In my wildest dreams, you always play the hero. In my darkest hour of night, you rescue me, you save my life.\"",
			"\"Come live with me and be my love, and we will some new pleasures prove, of golden sands, and crystal beaches, with silken lines and silver hooks...\"",
			"\"What I do and what I dream include thee, as the wine must taste of its own grapes...\"",
			"\"I love thee to the depth and breadth and height my soul can reach...\"",
			"\"Take away love, and our earth is a tomb.\"",
			"\"But to see her was to love her, love but her, and love her forever.\"",
			"\"She walks in Beauty, like the night Of cloudness climes and starry skies, And all that's best of dark and bright Meet in her aspect and her eyes...\"",
			"\"Like music on the waters is they sweet voice to me.\"",
			"\"I love you, not only for what you are, But for what I am when I am with you.\"",
			"\"You're nothing short of my everything.\"",
			"\"The only true gift is a portion of yourself.\"",
			"\"Thou art to me a delicious torment.\"",
			"\"Love distills desire upon the eyes, love brings bewitching grace into the heart.\"",
			"\"I love her and that's the beginning of everything.\"",
			"\"I wished for nothing beyond her smile, and to walk with her thus, hand in hand, along a sun-warmed, flower-bordered path.\"",
			"\"Love is that condition in which the happiness of another person is essential to your own.\"",
			"\"Where we love is home, home that our feet may leave, but not our hearts.\"",
			"\"What I feel for you seems less of earth and more of a cloudless heaven.\"",
			"\"It's so easy, To think about Love, To Talk about Love, To wish for Love, But it's not always easy, To recognize Love, Even when we hold it.... In our hands.\"",
			"\"Two souls with but a single thought, two hearts that beat as one.\"",
			"\"The best and most beautiful things in the world cannot be seen or even touched. They must be felt with the heart.\"",
			"\"When you came, you were like red wine and honey, and the taste of you burnt my mouth with its sweetness.\"",
			"\"Make me immortal with a kiss.\"" };

	private final static String[] authors = { "Ingrid Bergmen", "Ibn Abbad",
			"Margaret Anderson", "Janos Arnay", "Aristotle", "Aphra Behn",
			"Sarah Bernhardt", "Bliss and Cerney", "John Dunne",
			"Elizabeth Barret Browning", "Elizabeth Barrett Browning",
			"Robert Browning", "Robert Burns", "Lord Byron", "Lord Byron",
			"Roy Croft", "Ralph Block", "Ralph Waldo Emerson",
			"Ralph Waldo Emerson", "Euripides", "F. Scott Fitzgerald",
			"Andre Gide", "Robert Heinlein", "Oliver Wendell Holmes",
			"Victor Hugo", "Jaka", "John Keats", "Helen Keller", "Amy Lowell",
			"Christopher Marlowe" };

	/**
	 * Created when the service is constructed, so it posts to that thread's looper. drawFrame uses
	 * it to schedule frameRunnable, and pending posts are removed on hide, surface loss and
	 * destroy.
	 */
	private final Handler handler = new Handler();

	/**
	 * These are defaults until onCreateEngine reads the display. Every engine and its particles
	 * read these service fields, and onSurfaceChanged overwrites them, so engines share the last
	 * surface size.
	 */
	int screenWidth = 480;
	int screenHeight = 800;
	/**
	 * The smaller of width and height, used by arrangeInCircle to size the ring.
	 */
	int minSide = screenWidth;

	@Override
	public Engine onCreateEngine() {

		// Set before the engine exists because the Particle field initialisers, run from onCreate,
		// read screenWidth and screenHeight.
		DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		minSide = screenWidth < screenHeight ? screenWidth : screenHeight;

		return new LoveEngine();
	}

	/**
	 * Holds the simulation state for one wallpaper surface. Its own GestureDetector forwards
	 * touches to onScroll, onFling and onSingleTapUp at the end of this class.
	 */
	class LoveEngine extends Engine
			implements GestureDetector.OnGestureListener {

		private GestureDetector gestureDetector;

		private Paint paint = new Paint();

		/**
		 * Replaced from the "count" preference on each show; createParticles sizes the array from
		 * it.
		 */
		private int particleCount = 200;
		private Particle[] particles;
		/**
		 * The last scroll position. Only onScroll changes it, so it starts at the top-left corner
		 * and stays at the last finger spot after lifting.
		 */
		private float touchX = 0;
		private float touchY = 0;
		/**
		 * Sideways and vertical push, scaled by size/30 when added to targets. Flings and every
		 * periodic reset set it, and the circle and heart effects clear it.
		 */
		private float driftX = 0;
		private float driftY = 0;

		/**
		 * Never changed in this class, so updateParticles makes the drift decay toward 0 by a
		 * thirtieth per frame.
		 */
		private float targetDriftX = 0;
		private float targetDriftY = 0;

		/**
		 * Starts above 50 so the very first updateParticles call already fires a random effect and
		 * a new drift.
		 */
		private int frameCounter = 100;
		/**
		 * Index of the particle showing a quote, or -1 for none. It must be reset whenever the
		 * array is rebuilt.
		 */
		private int selectedIndex = -1;

		private int backgroundColor = Color.BLACK;
		private Bitmap heartBitmap;
		/**
		 * Target frame period; drawFrame subtracts its own draw time from this.
		 */
		private int frameDelayMs = 40;
		/**
		 * 0 draws filled circles and any other value draws the heart bitmap. It starts at 1 so
		 * that onCreate decodes the bitmap.
		 */
		private int style = 1;
		private boolean showQuote = true;
		private boolean showDot = true;

		/**
		 * When true, every particle is drawn in customColor instead of its own eased colour.
		 */
		private boolean customized = false;
		private int customColor = Color.WHITE;
		private int fontSize = 20;
		private int fontColor = Color.WHITE;
		/**
		 * Limits the package check in onVisibilityChanged to once per engine.
		 */
		private boolean launcherChecked = false;

		private final Runnable frameRunnable = new WallpaperRunnable(this);

		private boolean visible;

		LoveEngine() {
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);

			// Without this the engine gets no touch events, and gestures never reach the detector.
			setTouchEventsEnabled(true);
			paint.setAntiAlias(true);

			gestureDetector = new GestureDetector(this);

			initHeart();

		}

		private void initHeart() {
			// Restarting the counter above 50 triggers an effect on the next frame.
			frameCounter = 100;
			if (style == 1) {
				heartBitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.heart);
			}

			createParticles();
		}

		private void createParticles() {
			// Cleared first because the old index may be past the end of the new array.
			selectedIndex = -1;
			particles = new Particle[particleCount];
			for (int i = 0; i < particleCount; i++) {
				particles[i] = new Particle();
			}
		}

		@Override
		public void onDestroy() {
			super.onDestroy();

			// Stops a pending frame from drawing on a destroyed engine.
			handler.removeCallbacks(frameRunnable);
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			super.onTouchEvent(event);

			// The detector's return value is ignored. Every event is fed to it so it can follow
			// each down, move and up.
			gestureDetector.onTouchEvent(event);

		}

		@Override
		public void onVisibilityChanged(boolean visible) {

			super.onVisibilityChanged(visible);

			this.visible = visible;

			if (visible) {

				// check the conf for customized stuff
				SharedPreferences pref = LoveWallpaperService.this.getSharedPreferences(
						"com.syvozo.livewallpaper.love_preferences",
						Context.MODE_PRIVATE);

				// Preferences are reread on every show, so edits made in the settings screen apply
				// the next time the wallpaper appears.
				customized = pref.getBoolean("customized", false);
				// When not customized, colours fall back to a black background and white. Drawing
				// ignores customColor in that case anyway.
				if (customized) {
					backgroundColor = pref.getInt("bgcolor", Color.BLACK);
					customColor = pref.getInt("color", Color.WHITE);
				} else {
					backgroundColor = Color.BLACK;
					customColor = Color.WHITE;
				}

				showQuote = pref.getBoolean("quote", true);
				showDot = pref.getBoolean("showdot", true);

				// Style is stored as a string, and Integer.parseInt needs a decimal number. The
				// default here is 0, so without a saved value the wallpaper switches to circles on
				// its first show.
				style = Integer.parseInt(pref.getString("style", "0"));

				if (style == 1) {
					// The bitmap is decoded once and kept, even if style later becomes 0.
					if (heartBitmap == null) {
						heartBitmap = BitmapFactory.decodeResource(
								getResources(), R.drawable.heart);
					}
				}

				fontSize = pref.getInt("fontsize", 20);
				fontColor = pref.getInt("fontcolor", Color.WHITE);

				particleCount = pref.getInt("count", 200);
				// Rebuilding drops all positions and the current selection, so it happens only
				// when the count really changed.
				if (particleCount != particles.length) {
					// reset the particles
					createParticles();
				}

				// Draws at once and, since visible is now true, starts the rescheduling loop.
				drawFrame();

				if (!launcherChecked) {
					// do pop if there is no go launcher
					ApplicationInfo appInfo = null;
					try {
						// getApplicationInfo throws NameNotFoundException when the named package
						// is not installed, which leaves appInfo null and triggers the prompt.
						appInfo = getPackageManager().getApplicationInfo(
								"com.gau.go.launcherex", 0);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}

					if (appInfo == null) {
						Intent popIntent = new Intent(
								LoveWallpaperService.this, PopActivity.class);

						// A service has no activity task of its own, so starting an activity from
						// it needs FLAG_ACTIVITY_NEW_TASK.
						popIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						startActivity(popIntent);
					}
				}

				// Set even when the package is found, so the check never repeats for this engine.
				launcherChecked = true;
			} else {
				// Drops the pending frame when hidden. drawFrame also refuses to reschedule while
				// visible is false.
				handler.removeCallbacks(frameRunnable);
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);

			// These write the service fields, so every engine and any later particles see this
			// surface's size.
			screenWidth = width;
			screenHeight = height;

			// calc the minside
			minSide = screenWidth < screenHeight ? screenWidth : screenHeight;

			// Redraws at once so the new size is filled without waiting for the next scheduled
			// frame.
			drawFrame();
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);

		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Cleared before removing callbacks so that a drawFrame already running does not post
			// another frame.
			this.visible = false;
			handler.removeCallbacks(frameRunnable);
		}

		/**
		 * Draws one frame and schedules the next one while visible
		 */
		final void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();
			long duration = 0;

			long start = System.currentTimeMillis();

			Canvas c = null;

			try {
				// lockCanvas returns null when the surface is not ready. Then nothing is updated
				// or drawn, so the simulation advances only on drawn frames, but the loop still
				// reschedules.
				c = holder.lockCanvas();
				if (c != null) {
					paint.setColor(backgroundColor);
					paint.setStyle(Paint.Style.FILL);

					// update the particle states
					updateParticles();

					// The full-screen fill uses the colour and FILL style set above. drawParticles
					// relies on FILL still being set when it draws circles.
					c.drawRect(0, 0, screenWidth, screenHeight, paint);

					drawParticles(c);

				}
			} catch (Exception ex) {
				// Any drawing error is logged and swallowed, so the canvas is still posted and the
				// loop continues.
				ex.printStackTrace();
			} finally {
				if (c != null)
					holder.unlockCanvasAndPost(c);
			}
			duration = System.currentTimeMillis() - start;

			// Removing first keeps at most one frame pending. drawFrame is also called directly on
			// visibility and surface changes, while a post may already be queued.
			handler.removeCallbacks(frameRunnable);
			if (visible) {
				// Keeps a steady period. With the 40 ms delay, a frame that took 15 ms waits 25 ms
				// more, while one that took 50 ms posts at once.
				if (duration < frameDelayMs)
					handler.postDelayed(frameRunnable, frameDelayMs - duration);
				else
					handler.post(frameRunnable);
			}
		}

		/**
		 * throw some randomness in
		 */
		private void updateParticles() {

			// Eases toward targetDrift, which stays 0. A drift of 300 becomes 290, then about
			// 280.3.
			driftX += ((targetDriftX - driftX) / 30);
			driftY += ((targetDriftY - driftY) / 30);

			for (int i = 0; i < particles.length; i++) {

				// advance particle location. Transitions go a tenth of the way
				// to destination and eventually settle in.
				particles[i].x += (((particles[i].targetX - particles[i].x) / 10));
				particles[i].y += (((particles[i].targetY - particles[i].y) / 10));
				// Size eases toward targetSize. A selected particle with targetSize 60 grows to a
				// radius near 60.
				particles[i].size += (((particles[i].targetSize - particles[i].size) / 10));
				// Colours are ints, so each tenth step is truncated toward zero. Red moving from 0
				// toward 200 goes 20, 38, 54 and so on, and stops once it is within 9 of the
				// target.
				particles[i].red += ((particles[i].targetRed - particles[i].red) / 10);
				particles[i].green += ((particles[i].targetGreen - particles[i].green) / 10);
				particles[i].blue += ((particles[i].targetBlue - particles[i].blue) / 10);

			}

			for (int i = 0; i < particles.length; i++) {

				// Distance is measured from the particle's target, not its drawn position, to the
				// last scroll point.
				float dist = (float) Math
						.sqrt(Math.abs(particles[i].targetX - touchX)
								* Math.abs(particles[i].targetX - touchX)
								+ Math.abs(particles[i].targetY - touchY)
										* Math.abs(particles[i].targetY
												- touchY));

				// Selected particles keep state 2 and skip all the touch, float and drift logic
				// below, so they only ease toward the spot chosen by onSingleTapUp.
				if (particles[i].state != 2) {
					if (dist < 120) {
						// The angle is set only on entry from floating. It is the direction from
						// the touch point to the particle, in degrees, turned by a random -90 to
						// +90, with a starting spin of 0.5 to 1.5 per frame.
						if (particles[i].state == 0) {
							// set the moving expression
							float angle = (float) (Math.atan2(
									(particles[i].y - touchY),
									(particles[i].x - touchX)) * 180 / Math.PI
									+ Math.random() * 180 - 90);
							particles[i].baseAngle = angle;
							particles[i].angularSpeed = (float) (0.5 + 1
									* Math.random());
							particles[i].phase = 0;
						}

						particles[i].state = 1;
					} else {
						// Leaving the 120 px radius returns a dodging particle to floating.
						particles[i].state = 0;
					}

				}

				if (particles[i].state == 0) {
					// if randomly floating around
					particles[i].targetX += particles[i].velocityX;
					particles[i].targetY += particles[i].velocityY;

					// Wrap-around sets both position and target; otherwise easing would pull the
					// particle back across the screen.
					if (particles[i].x < 0) {
						particles[i].x = screenWidth;
						particles[i].targetX = particles[i].x;
					}
					if (particles[i].x > screenWidth) {
						particles[i].x = 0;
						particles[i].targetX = particles[i].x;
					}
					if (particles[i].y < 0) {
						particles[i].y = screenHeight;
						particles[i].targetY = particles[i].y;
					}
					if (particles[i].y > screenHeight) {
						particles[i].y = 0;
						particles[i].targetY = particles[i].y;
					}

				}

				if (particles[i].state == 1) {
					// if dodging to touch
					particles[i].targetX = touchX
							+ (float) Math.cos(((particles[i].baseAngle + particles[i].phase) % 360) * Math.PI
									/ 180) * dist;
					particles[i].targetY = touchY
							+ dist
							* (float) Math.sin(((particles[i].baseAngle + particles[i].phase) % 360)
									* Math.PI / 180);
					// phase is an int, so this compound assignment truncates, and with
					// angularSpeed below 1 phase stays put. The speed grows by 0.01 a frame, so a
					// start of 0.5 needs about 50 frames before phase advances by 1 each frame.
					particles[i].phase += particles[i].angularSpeed;
					particles[i].angularSpeed += 0.01;

				}

				if (particles[i].state != 2) {
					// push them off
					particles[i].targetX += Math.floor(driftX
							* particles[i].size / 30);
					particles[i].targetY += Math.floor(driftY
							* particles[i].size / 30);
				}
			}

			// assign random growth
			int index = (int) Math.floor(Math.random() * particles.length);
			int index2 = (int) Math.floor(Math.random() * particles.length);
			// if ordered movement, then don't resize
			if (particles[index].state != 2) {
				particles[index].size = (float) (Math.random() * 30);
			}
			if (particles[index2].state != 2) {
				particles[index2].size = (float) (Math.random() * 30);
			}

			frameCounter++;
			// The counter goes from 0 to 51 between effects, so an effect fires every 51 updates,
			// about two seconds at 40 ms a frame.
			if (frameCounter > 50) {
				// A fling since the last effect keeps its own drift for this round.
				if (!flinging) {
					// set new drift

					driftX = (float) Math.random() * 800 - 400;
					driftY = (float) (-Math.random() * 400);
				}

				// every 50 frames do something cool.
				int rand = (int) (Math.random() * 5);
				if (rand == 1) {
					rand = 5;
				}

				applyEffect(rand);

				frameCounter = 0;

				// Cleared here so a fling affects only one periodic round.
				flinging = false;
			}
		}

		private void drawParticles(Canvas c) {

			RectF rect = new RectF();

			for (int i = 0; i < particles.length; i++) {
				// The selected particle is skipped here and drawn after the loop, on top of the
				// rest, next to its quote.
				if (i == selectedIndex && showQuote) {
					continue;
				}
				Particle particle = particles[i];

				if (style == 0) {
					if (customized) {
						paint.setColor(customColor);
					} else {
						paint.setColor(Color.argb(255, particle.red,
								particle.green, particle.blue));
					}
					rect.left = particle.x - particle.size;
					rect.top = particle.y - particle.size;
					rect.right = particle.x + particle.size;
					rect.bottom = particle.y + particle.size;
					// drawArc with a 360 sweep and the FILL style from drawFrame paints a solid
					// circle of radius size centred on the particle.
					c.drawArc(rect, 0, 360, false, paint);
				} else {

					Matrix m = new Matrix();
					// Scaling by size*2 over the bitmap width makes the heart 2*size wide. The
					// translate puts its top-left corner at the particle, so unlike the circle it
					// is not centred.
					float scale = (particle.size * 2 / heartBitmap.getWidth());
					m.postScale(scale, scale);
					m.postTranslate(particle.x, particle.y);
					if (customized) {
						// An offset of channel - 255 maps a white bitmap pixel to the chosen
						// colour. With red 200 the offset is -55, so red 255 becomes 200 and red
						// 100 becomes 45.
						colorMatrixValues[4] = Color.red(customColor) - 255;
						colorMatrixValues[9] = Color.green(customColor) - 255;
						colorMatrixValues[14] = Color.blue(customColor) - 255;
					} else {
						colorMatrixValues[4] = particle.red - 255;
						colorMatrixValues[9] = particle.green - 255;
						colorMatrixValues[14] = particle.blue - 255;
					}

					ColorMatrix colorMatrix = new ColorMatrix(
							colorMatrixValues);
					ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(
							colorMatrix);
					paint.setColorFilter(colorFilter);
					c.drawBitmap(heartBitmap, m, paint);
					// Removed so the background fill and quote text on later calls are not tinted.
					paint.setColorFilter(null);

				}

			}

			if (showQuote && selectedIndex != -1) {
				Particle particle = particles[selectedIndex];

				if (showDot) {
					if (style == 0) {
						if (customized) {
							paint.setColor(customColor);
						} else {
							paint.setColor(Color.argb(255, particle.red,
									particle.green, particle.blue));
						}
						rect.left = particle.x - particle.size;
						rect.top = particle.y - particle.size;
						rect.right = particle.x + particle.size;
						rect.bottom = particle.y + particle.size;
						c.drawArc(rect, 0, 360, false, paint);
					} else {
						Matrix m = new Matrix();
						float scale = (particle.size * 2 / heartBitmap.getWidth());
						m.postScale(scale, scale);
						// Here the translate subtracts half the unscaled bitmap size, so this
						// placement differs from the loop above whenever scale is not 1.
						m.postTranslate(particle.x - heartBitmap.getWidth()
								/ 2, particle.y - heartBitmap.getHeight() / 2);
						if (customized) {
							colorMatrixValues[4] = Color.red(customColor) - 255;
							colorMatrixValues[9] = Color.green(customColor) - 255;
							colorMatrixValues[14] = Color.blue(customColor) - 255;
						} else {
							colorMatrixValues[4] = particles[selectedIndex].red - 255;
							colorMatrixValues[9] = particles[selectedIndex].green - 255;
							colorMatrixValues[14] = particles[selectedIndex].blue - 255;
						}

						ColorMatrix colorMatrix = new ColorMatrix(
								colorMatrixValues);
						ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(
								colorMatrix);
						paint.setColorFilter(colorFilter);
						c.drawBitmap(heartBitmap, m, paint);
						paint.setColorFilter(null);
					}
				}

				paint.setColor(fontColor);

				paint.setTextSize(fontSize);

				String quote = quotes[particle.quoteIndex];

				// With width 480, the dot shown and size 60, maxWidth is 480 - 120 - 10 = 350. At
				// the parked x of 60 the text starts at 125 and ends by 475. Without the dot, left
				// is x - size + 5.
				float maxWidth = screenWidth
						- (showDot ? 2 * particle.size : 0) - 10;

				float left = particle.x + (showDot ? particle.size : -particle.size) + 5;
				// top is a text baseline; with the dot it starts level with the top of the
				// particle's circle.
				float top = particle.y - (showDot ? particle.size : 0);

				while (true) {
					// breakText returns how many leading characters fit in maxWidth. The loop ends
					// only when the quote is used up, so each pass must fit at least one
					// character.
					int count = paint.breakText(quote, true, maxWidth, null);

					c.drawText(quote.substring(0, count), left, top, paint);

					quote = quote.substring(count);

					// Line height is the font size plus 4 px.
					top += fontSize + 4;
					if (quote.length() <= 0) {
						break;
					}
				}

				// The extra step leaves one blank line before the author.
				top += fontSize + 4;
				String authorName = "-- " + authors[particle.quoteIndex];
				// calc the width
				float authorWidth = paint.measureText(authorName);

				// Right-aligned with a 5 px margin, using the measured width.
				left = screenWidth - 5 - authorWidth;
				c.drawText(authorName, left, top, paint);
			}

		}

		/**
		 * Every effect skips selected particles. Calls come from the periodic roll in
		 * updateParticles and from onFling, which always passes 1.
		 */
		private void applyEffect(int effect) {
			switch (effect) {
			case 0:
				// assign random locations

				scatterRandomly();
				break;
			case 1:
				// set to bright colors
				brightenParticles();
				break;
			case 2:
				// mismatch their sizes
				randomizeSizes();
				break;
			case 3:
				// arrange as large circle

				arrangeInCircle();
				break;

			default:
				arrangeInHeart();
				break;
			}
		}

		/**
		 * Move particles onto the points of the preset heart outline
		 */
		private void arrangeInHeart() {
			// Zeroing drift stops the push term in updateParticles from scattering the shape at
			// once.
			driftX = 0;
			driftY = 0; // take away their momentum
			for (int i = 0; i < particles.length; i++) {
				Particle p = particles[i];

				if (p.state != 2) {
					// Particle i takes entry floor(i * 3.6) modulo the table length, stepping
					// about 3.6 points per particle. With width 480, (480 - 333) / 2 is 73 by
					// integer division, so entry {707, 359} gives the target (240, 209).
					p.targetX = heartPositions[(int) Math.floor(i * 3.6)
							% heartPositions.length][0]
							- 540 + (screenWidth - 333) / 2;
					p.targetY = heartPositions[(int) Math.floor(i * 3.6)
							% heartPositions.length][1] - 150;
					// A small velocity from -0.25 to 0.25 lets the shape drift slowly once
					// particles float again.
					p.velocityX = (float) (Math.random() - 0.5) / 2;
					p.velocityY = (float) (Math.random() - 0.5) / 2;
				}
			}
		}

		private void arrangeInCircle() {
			int margin = 100;
			// This is the random range added to the margin. minSide 480 gives (480 - 200) / 2 =
			// 140, so the radius is 100 to 239. Below 200 px the range goes negative and the
			// radius falls under 100.
			int diameter = (minSide - 2 * margin) / 2;
			float radius = (float) Math.floor(Math.random() * diameter + margin);

			for (int i = 0; i < particles.length; i++) {
				Particle p = particles[i];
				if (p.state == 2) {
					continue;
				}
				// set target locations in a ring
				p.targetSize = (float) (1 + 4 * Math.random());
				// Each particle steps 3.6 degrees, so 100 particles make one full turn and 200 go
				// round twice on the same ring.
				p.targetX = (float) (screenWidth / 2 + Math.cos(i * 3.6
						* Math.PI / 180)
						* radius);
				p.targetY = (float) (screenHeight / 2 + Math.sin(i * 3.6
						* Math.PI / 180)
						* radius);
				// Drift is zeroed inside the loop; only its final value of 0 matters.
				driftX = 0;
				driftY = 0;
				p.velocityX = (float) (Math.random() - 0.5) / 2;
				p.velocityY = (float) (Math.random() - 0.5) / 2;
				// set the colours
				p.targetRed = (int) (255 * Math.random());
				p.targetGreen = (int) (255 * Math.random());
				p.targetBlue = (int) (255 * Math.random());
			}
		}

		private void randomizeSizes() {
			for (int i = 0; i < particles.length; i++) {
				Particle p = particles[i];
				if (p.state == 2) {
					continue;
				}

				// Only the target changes, so sizes ease to a new value from 1 to 11.
				p.targetSize = (float) (1 + 10 * Math.random());
			}
		}

		/**
		 * Make particles larger and all the same color
		 */
		private void brightenParticles() {
			for (int i = 0; i < particles.length; i++) {
				Particle p = particles[i];
				if (p.state == 2) {
					continue;
				}

				// Sets the current colour and size, not the targets. Particles flash near-white
				// and large, then ease back to their own targets over the next frames.
				p.red = 250;
				p.green = 250;
				p.blue = 250;
				p.size = (float) (20 + 20 * Math.random());
			}
		}

		/**
		 * Move particles to random points
		 */
		private void scatterRandomly() {
			for (int i = 0; i < particles.length; i++) {
				Particle p = particles[i];
				if (p.state == 2) {
					continue;
				}

				p.targetX = (float) (Math.random() * screenWidth);
				p.targetY = (float) (Math.random() * screenHeight);
				// Speed from 0 to 3 px per frame along each particle's fixed heading, applied to
				// targets only while floating.
				p.velocityX = (float) (Math.cos(p.heading) * Math.random() * 3);
				p.velocityY = (float) (Math.sin(p.heading) * Math.random() * 3);
			}

		}

		class Particle {
			/**
			 * Initialisers read the service's screen size when createParticles runs. New particles
			 * start on the middle line with size 0 and black colour, then ease toward their random
			 * targets.
			 */
			float x = (float) (Math.random() * screenWidth);
			float y = screenHeight / 2f;
			float targetX = x;
			float targetY = screenHeight / 2f;
			float velocityX = 0;
			float velocityY = 0;

			int alpha = (int) (Math.random() * 200) + 55;

			/**
			 * Fixed for life; only scatterRandomly uses it.
			 */
			float heading = (float) (Math.random() * Math.PI * 2);
			float size = 0;
			float targetSize = (float) (1 + 4 * Math.random());

			int red = 0;
			int green = 0;
			int blue = 0;

			int targetRed = (int) (255 * Math.random());
			int targetGreen = (int) (255 * Math.random());
			int targetBlue = (int) (255 * Math.random());

			// 0 - floating, 1 - dodging, 2 - selected
			byte state = 0;

			/**
			 * Chosen once, so a particle always shows the same quote.
			 */
			int quoteIndex = (int) (Math.random() * quotes.length);

			/**
			 * Orbit parameters used only while dodging, set on each entry from floating.
			 */
			float baseAngle;
			float angularSpeed;
			int phase;
		}// Particle class

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		/**
		 * Set by onFling and cleared at the next periodic effect, so the fling's drift is not
		 * replaced by a random one.
		 */
		boolean flinging = false;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			// Fling velocity is in pixels per second; dividing by 5 turns 2000 into a drift of
			// 400, the edge of the periodic random range.
			driftX = velocityX / 5;
			driftY = velocityY / 5;
			applyEffect(1);
			flinging = true;
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {

		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// Only scrolling moves the touch point; a tap does not.
			touchX = e2.getX();
			touchY = e2.getY();
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {

			// The old selection returns to floating with a new size from 1 to 11 before any new
			// choice.
			if (selectedIndex != -1) {
				particles[selectedIndex].state = 0;
				particles[selectedIndex].targetSize = (float) Math.random() * 10 + 1;
			}
			selectedIndex = -1;

			if (!showQuote) {
				selectedIndex = -1;
				return false;
			}

			// select the first dodging or tapped particle to show its quote
			for (int i = 0; i < particles.length; i++) {
				// A particle qualifies if it is dodging, anywhere within reach of the last scroll
				// point, or if the tap falls inside the square of side 2*size around it. The
				// lowest index wins, and a tap that matches nothing leaves nothing selected.
				if (particles[i].state != 1
						&& !(e.getX() < particles[i].x + particles[i].size
								&& e.getX() > particles[i].x - particles[i].size
								&& e.getY() < particles[i].y + particles[i].size
								&& e.getY() > particles[i].y - particles[i].size)) {
					continue;
				}

				// State 2 exempts it from touch, drift, random growth and every effect.
				particles[i].state = 2;
				// Integer division, so width 480 gives targetSize 60. The target is then 60 px from
				// the left edge at mid-height, and size eases up to 60.
				particles[i].targetSize = screenWidth / 8;
				particles[i].targetX = particles[i].targetSize;
				// Integer division puts it on the middle row. Because targetX equals the radius, a
				// circle of that size just touches the left edge.
				particles[i].targetY = screenHeight / 2;
				selectedIndex = i;

				return false;
			}

			return false;
		}
	}
}
