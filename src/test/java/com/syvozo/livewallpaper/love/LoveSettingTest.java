/*
 * Robolectric tests that work the LoveSetting preference screen the way a user does. They click
 * rows in its ListView, operate the dialogs those rows open, and read back the shared preferences
 * file that both the screen and the wallpaper engine use. click finds a row by identity with its
 * Preference, dialog clicks a row and then fetches that preference's dialog, and find searches a
 * view tree for the first view of a type. Native graphics mode makes drawing into bitmaps produce
 * real pixels for the engine check and the colour wheel.
 */
package com.syvozo.livewallpaper.love;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoveSettingTest {

	/**
	 * A new activity and a new handle on the preferences are made before each test by open.
	 */
	private LoveSetting activity;
	private SharedPreferences prefs;

	@Before
	public void open() {
		activity = Robolectric.setupActivity(LoveSetting.class);
		// The package name plus "_preferences" is the name of the default shared preferences file,
		// so this is the file the screen writes.
		prefs = activity.getSharedPreferences("com.syvozo.livewallpaper.love_preferences", Context.MODE_PRIVATE);
	}

	/** Clicks the preference's row in the screen's list, as a user does */
	private View click(String key) {
		Preference preference = activity.findPreference(key);
		ListView list = activity.getListView();
		// Adapter items are the Preference objects themselves, so identity finds the row; getView
		// builds a fresh row with no convertView, and idling afterwards lets any dialog the click
		// opens actually show.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == preference) {
				View row = list.getAdapter().getView(i, null, list);
				list.performItemClick(row, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return row;
			}
		}
		// Fails with the key as the message when the screen has no row for it.
		throw new AssertionError(key);
	}

	private AlertDialog dialog(String key) {
		click(key);
		// Valid only after click, because getDialog returns the dialog that this click opened.
		return (AlertDialog) ((DialogPreference) activity.findPreference(key)).getDialog();
	}

	/**
	 * Depth-first and in child order, so the first match wins; returns null when no view in the
	 * tree has the type.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void screenShowsEverySettingAndTheEngineReadsThem() {
		ListPreference style = (ListPreference) activity.findPreference("style");
		assertArrayEquals(new CharSequence[] { "0", "1" }, style.getEntryValues());
		assertEquals(2, style.getEntries().length);
		assertTrue(activity.findPreference("quote") instanceof CheckBoxPreference);
		assertTrue(activity.findPreference("showdot") instanceof CheckBoxPreference);
		assertTrue(activity.findPreference("fontsize") instanceof SeekBarPreference);
		assertTrue(activity.findPreference("count") instanceof SeekBarPreference);
		for (String key : new String[] { "color", "bgcolor", "fontcolor" }) {
			assertTrue(activity.findPreference(key) instanceof ColorPickerPreference);
		}
		assertTrue(activity.findPreference("about") instanceof ImageOptionPreference);

		// The click toggles the box and stores true, so the default was false; the engine then
		// draws with only the default custom colours, since no colour key has been written.
		click("customized");
		assertTrue(prefs.getBoolean("customized", false));
		Bitmap frame = LoveWallpaperServiceTest.frame();
		WallpaperHost.start(frame).onVisibilityChanged(true);
		WallpaperHost.runFrames(20);
		// The default custom colours: white particles on black, so no pixel has a hue.
		assertEquals(0, LoveWallpaperServiceTest.count(frame, 0, 0, 480, 800,
				c -> Color.red(c) != Color.green(c) || Color.green(c) != Color.blue(c)));
	}

	/**
	 * Sends one event stamped with the current time, then draws the view into a throwaway 200 by
	 * 250 bitmap so any drawing that follows a touch runs, as it would on screen.
	 */
	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		view.draw(new Canvas(Bitmap.createBitmap(200, 250, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void colourPickerSavesTheShadeOnlyOnTheCentreTap() {
		AlertDialog dialog = dialog("color");
		// The colour wheel is the first child of the dialog's widget frame.
		View wheel = ((ViewGroup) dialog.findViewById(android.R.id.widget_frame)).getChildAt(0);
		// Taps at (172, 100) and (50, 220), and a press at the centre (100, 100) that lifts at
		// (172, 100), must neither store a colour nor close the dialog.
		touch(wheel, MotionEvent.ACTION_DOWN, 172, 100);
		touch(wheel, MotionEvent.ACTION_UP, 172, 100);
		touch(wheel, MotionEvent.ACTION_DOWN, 50, 220);
		touch(wheel, MotionEvent.ACTION_UP, 50, 220);
		touch(wheel, MotionEvent.ACTION_DOWN, 100, 100);
		touch(wheel, MotionEvent.ACTION_UP, 172, 100);
		assertFalse(prefs.contains("color"));
		assertTrue(dialog.isShowing());

		// Only a press and a lift both at the centre store the shade, here rgb(128, 0, 0), and
		// close the dialog.
		touch(wheel, MotionEvent.ACTION_DOWN, 100, 100);
		touch(wheel, MotionEvent.ACTION_UP, 100, 100);
		assertEquals(Color.rgb(128, 0, 0), prefs.getInt("color", 0));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void sliderKeepsTheValueOnOkAndPutsTheOldOneBackOnCancel() {
		AlertDialog dialog = dialog("fontsize");
		SeekBar bar = find(dialog.getWindow().getDecorView(), SeekBar.class);
		ViewGroup layout = (ViewGroup) bar.getParent();
		assertEquals(activity.getString(R.string.fontsize_dlg_message), ((TextView) layout.getChildAt(0)).getText().toString());
		// The label reads 20px while the bar sits at 10, and OK at progress 15 stores 25, so the
		// stored value is the progress plus 10 and the bar's range 0 to 30 covers values 10 to 40.
		assertEquals("20px", ((TextView) layout.getChildAt(1)).getText().toString());
		assertEquals(30, bar.getMax());
		assertEquals(10, bar.getProgress());
		bar.setProgress(15);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(25, prefs.getInt("fontsize", 0));

		dialog = dialog("fontsize");
		bar = find(dialog.getWindow().getDecorView(), SeekBar.class);
		// Reopening shows the saved value again as progress 15, that is 25 minus 10.
		assertEquals(15, bar.getProgress());
		bar.setProgress(0);
		// Moving the bar to 0 already stores 10 while the dialog is open; Cancel then restores 25.
		assertEquals(10, prefs.getInt("fontsize", 0));
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(25, prefs.getInt("fontsize", 0));
	}

	@Test
	public void aboutShowsItsImageAndTextAndOpensMail() {
		// Clicking the row returns the row view, which shows the gmail drawable and the about
		// text, and starts a VIEW intent with a mailto address.
		View row = click("about");
		assertEquals(R.drawable.gmail, shadowOf(((ImageView) row.findViewById(R.id.pref_img)).getDrawable()).getCreatedFromResId());
		assertEquals(activity.getString(R.string.about), ((TextView) row.findViewById(R.id.pref_title)).getText().toString());
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
	}
}
