/*
 * A dialog preference that lets the user pick a color from a hue ring, then darken or lighten it
 * on a gradient bar below, and stores the result as an int under the preference key.
 * onPrepareDialogBuilder reads the stored color, builds a ColorWheelView seeded with it and places
 * it in the dialog. The view keeps the current choice as the color of its center paint. Tapping
 * and releasing inside the center circle calls the listener, which saves through
 * onDialogClosed(true) and dismisses the dialog; a positive close of the dialog saves the same
 * displayed color.
 */
package com.syvozo.livewallpaper.love;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class ColorPickerPreference extends DialogPreference {

	public ColorPickerPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public ColorPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A new view is made each time the dialog builder is prepared, and onDialogClosed reads from
	 * it, so the dialog must have been built before any close.
	 */
	private ColorWheelView colorView;
	private int savedColor;
	private int selectedColor;

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			// The value comes from the wheel's center paint rather than from selectedColor, so
			// both the button path and the center-tap path store exactly the color being shown.
			selectedColor = colorView.getColor();
			SharedPreferences.Editor editor = getEditor();
			editor.putInt(getKey(), selectedColor);
			editor.commit();
			callChangeListener(selectedColor);
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);

		OnColorChangedListener listener = new OnColorChangedListener() {
			public void colorChanged(int color) {
				selectedColor = color;
				// The center tap saves directly and then closes the dialog itself, since no dialog
				// button was pressed.
				onDialogClosed(true);
				getDialog().dismiss();
			}
		};
		SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
		// Light gray is the starting color when nothing has been stored under this key yet.
		savedColor = prefs.getInt(getKey(), Color.LTGRAY);

		LinearLayout layout = new LinearLayout(getContext());
		layout.setPadding(20, 20, 20, 20);
		layout.setOrientation(LinearLayout.VERTICAL);
		colorView = new ColorWheelView(getContext(), listener, savedColor);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		colorView.setLayoutParams(params);
		layout.addView(colorView);
		layout.setId(android.R.id.widget_frame);
		builder.setView(layout);
	}

	/**
	 * Draws in a fixed 200x250 box with the origin moved to (100,100): a hue ring, a 30px center
	 * circle filled with the chosen color, and a bar from x -100 to 100 shading from black through
	 * the chosen color to white.
	 */
	private static class ColorWheelView extends View {

		private OnColorChangedListener listener;
		private final int[] wheelColors;
		private int[] centerGradientColors;
		private Paint wheelPaint;
		private Paint centerPaint;
		private Paint barPaint;
		private boolean touching;
		private boolean inCenter;
		/** 避免改变中心颜色时同时改变滑动条的颜色 */
		private boolean barDirty;

		ColorWheelView(Context context, OnColorChangedListener listener,
				int color) {
			super(context);
			this.listener = listener;
			// Red sits at both ends so the sweep wraps without a seam at angle 0; seven stops give
			// six equal hue segments.
			wheelColors = new int[] { Color.RED, Color.MAGENTA, Color.BLUE,
					Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED };

			// 初始颜色面板
			Shader pickerShader = new SweepGradient(0, 0, wheelColors, null);
			wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			wheelPaint.setShader(pickerShader);
			wheelPaint.setStyle(Paint.Style.STROKE);
			wheelPaint.setStrokeWidth(55);

			// 初始中心区域
			centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			centerPaint.setColor(color);
			centerPaint.setStrokeWidth(5);

			// 初始选择条
			centerGradientColors = new int[] { Color.BLACK, color, Color.WHITE };
			barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			barPaint.setStrokeWidth(10);
			barDirty = true;
		}

		public int getColor() {
			return centerPaint.getColor();
		}

		protected void onDraw(Canvas canvas) {
			// 100 minus half the 55px stroke gives 72.5, so the ring's outer edge meets the edge
			// of the 200px box.
			float radius = 100 - wheelPaint.getStrokeWidth() * 0.5f;

			canvas.translate(100, 100);
			// 绘制颜色面板
			int center = centerPaint.getColor();
			// When the bar itself caused the change, barDirty is false and the bar keeps its old
			// middle stop, so dragging along it does not shift its own gradient; the flag is set
			// back to true at the end.
			if (barDirty) {
				centerGradientColors[1] = center;
				Shader barShader = new LinearGradient(-100, 0, 100, 0,
						centerGradientColors, null, Shader.TileMode.CLAMP);
				barPaint.setShader(barShader);
			}
			canvas.drawOval(new RectF(-radius, -radius, radius, radius),
					wheelPaint);
			// 绘制颜色区域
			canvas.drawCircle(0, 0, 30, centerPaint);
			canvas.drawRect(new RectF(-100, 130, 100, 110), barPaint);
			// 绘制选中状态
			if (touching) {
				// While the finger is held after a center press, a slightly larger ring is drawn
				// with the same paint: full alpha while inside the circle, half alpha once it
				// slides out. Style and color are then restored, which also resets the alpha.
				centerPaint.setStyle(Paint.Style.STROKE);
				if (inCenter) {
					centerPaint.setAlpha(255);
				} else {
					centerPaint.setAlpha(128);
				}
				canvas.drawCircle(0, 0, 30 + centerPaint.getStrokeWidth(),
						centerPaint);
				centerPaint.setStyle(Paint.Style.FILL);
				centerPaint.setColor(center);
			}
			barDirty = true;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The size is fixed and ignores the measure specs.
			setMeasuredDimension(200, 250);
		}

		private int interpolateChannel(final int s, final int e, final float p) {
			// With p between 0 and 1 the result stays between s and e.
			return s + Math.round(p * (e - s));
		}

		/**
		 * Interpolates linearly across evenly spaced stops. For example, with the seven wheel
		 * colors and position 0.25, p becomes 1.5 and i becomes 1, so the result is halfway
		 * between magenta and blue in each channel.
		 */
		private int colorAtPosition(int[] colors, float position) {
			if (position <= 0) {
				return colors[0];
			} else if (position >= 1) {
				return colors[colors.length - 1];
			} else {
				float p = position * (colors.length - 1);
				int i = (int) p;
				p -= i;
				int c0 = colors[i];
				int c1 = colors[i + 1];
				int a = interpolateChannel(Color.alpha(c0), Color.alpha(c1), p);
				int r = interpolateChannel(Color.red(c0), Color.red(c1), p);
				int g = interpolateChannel(Color.green(c0), Color.green(c1), p);
				int b = interpolateChannel(Color.blue(c0), Color.blue(c1), p);
				return Color.argb(a, r, g, b);
			}
		}

		public boolean onTouchEvent(MotionEvent event) {
			// Shifts the touch into the same origin that onDraw translates to.
			float x = event.getX() - 100;
			float y = event.getY() - 100;
			boolean innercircle = Math.sqrt(x * x + y * y) <= 30;
			switch (event.getAction()) {
			// Tracking starts only when the press lands in the center circle; any other press
			// falls through to the move case, so a tap on the ring or bar picks a color at once.
			case MotionEvent.ACTION_DOWN:
				touching = innercircle;
				if (innercircle) {
					inCenter = true;
					invalidate();
					break;
				}
			case MotionEvent.ACTION_MOVE:
				if (touching) {
					if (inCenter != innercircle) {
						inCenter = innercircle;
						invalidate();
					}
				} else if (x <= 100 & x >= -100 & y <= 130 & y >= 110) {
					int c0 = centerGradientColors[0];
					int c1 = centerGradientColors[1];
					float p = 0;
					// The left half blends black toward the bar's middle color and the right half
					// blends the middle color toward white. For example, x = -50 gives p = 0.5,
					// halfway between black and the middle stop.
					if (x < 0) {
						p = (x + 100) / 100;
					} else {
						c0 = centerGradientColors[1];
						c1 = centerGradientColors[2];
						p = x / 100;
					}
					int a = interpolateChannel(Color.alpha(c0), Color.alpha(c1),
							p);
					int r = interpolateChannel(Color.red(c0), Color.red(c1), p);
					int g = interpolateChannel(Color.green(c0), Color.green(c1),
							p);
					int b = interpolateChannel(Color.blue(c0), Color.blue(c1),
							p);
					centerPaint.setColor(Color.argb(a, r, g, b));
					// Keeps the next onDraw from rebuilding the bar's gradient from the new center
					// color.
					barDirty = false;
					invalidate();
				} else {
					// Any touch outside the center and the bar, even beyond the ring, picks a hue
					// by its angle from the +x axis, the same reference the sweep gradient uses.
					float angle = (float) Math.atan2(y, x);
					// need to turn angle [-PI ... PI] into unit [0....1]
					float unit = angle / 6.283185f;
					if (unit < 0) {
						unit += 1;
					}

					centerPaint.setColor(colorAtPosition(wheelColors, unit));
					invalidate();
				}
				break;
			case MotionEvent.ACTION_UP:
				if (touching) {
					// A color is reported only for a press and release that are both inside the
					// center circle.
					if (innercircle) {
						listener.colorChanged(centerPaint.getColor());
					}
					touching = false;
					invalidate();
				}
				break;
			}
			// Returning true keeps the rest of the gesture coming to this view.
			return true;
		}
	}

	/**
	 * Receives the chosen ARGB color.
	 */
	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

}
