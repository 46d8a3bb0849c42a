/*
 * Draws the LETTERS strings in equal-height rows and maps a touch's y position back to a row.
 * onDraw highlights the row held in choose. onTouchEvent updates choose, notifies the listener,
 * shows the letter in the dialog view and then redraws. The listener and the text view are both
 * optional, and each is skipped while null.
 */
package com.pritano.android.brand;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pritano.android.R;

/**
 * Vertical letter index ("@", A-Z, "#") beside the brand list. Touching or dragging over it
 * reports the letter under the finger once per change and shows that letter in the text view
 * given by setTextView until the finger lifts.
 */
public class SideBar extends View {

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	public static final String[] LETTERS = { "@", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
			"L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	private OnTouchingLetterChangedListener listener;
	/**
	 * Optional view for the chosen letter; it is hidden again on up or cancel.
	 */
	private TextView textDialog;
	/** Index into LETTERS under the finger, -1 when not touched. */
	private int choose = -1;
	private final Paint paint = new Paint();

	public SideBar(Context context) {
		super(context);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTextView(TextView textDialog) {
		this.textDialog = textDialog;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		// Each of the 28 letters gets an equal slice of the height, so a 560px view gives 20px
		// rows.
		float singleHeight = (float) getHeight() / LETTERS.length;
		// Text takes 80% of a row, capped at 12 scaled pixels: at a scaledDensity of 2 the cap is
		// 24px, so 20px rows get 16px text.
		float textSize = Math.min(singleHeight * 0.8f, getResources().getDisplayMetrics().scaledDensity * 12);
		for (int i = 0; i < LETTERS.length; i++) {
			paint.reset();
			paint.setAntiAlias(true);
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setTextSize(textSize);
			paint.setColor(i == choose ? getResources().getColor(R.color.main_color) : Color.GRAY);
			// Centres each letter by its own measured width.
			float x = width / 2f - paint.measureText(LETTERS[i]) / 2f;
			// The baseline is the row's middle plus a third of the text size; row 0 of the example
			// sits at 10 + 16/3 ≈ 15.3px.
			float y = singleHeight * i + singleHeight / 2f + textSize / 3f;
			canvas.drawText(LETTERS[i], x, y, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// Truncating y / height × 28 gives the row, so y = 250 in a 560px view gives 12.5, which
		// becomes 12 ("L"). Indexes outside 0–27 are ignored below.
		int index = (int) (event.getY() / getHeight() * LETTERS.length);

		// Up or cancel clears the background, the selection and the dialog, and consumes the
		// event.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			setBackgroundDrawable(null);
			choose = -1;
			if (textDialog != null) {
				textDialog.setVisibility(View.INVISIBLE);
			}
			invalidate();
			return true;
		}

		setBackgroundResource(R.drawable.sidebar_background);
		// The listener fires only when the row changes, so dragging within one row reports it
		// once.
		if (index != choose && index >= 0 && index < LETTERS.length) {
			choose = index;
			if (listener != null) {
				listener.onTouchingLetterChanged(LETTERS[index]);
			}
			if (textDialog != null) {
				textDialog.setText(LETTERS[index]);
				textDialog.setVisibility(View.VISIBLE);
			}
			invalidate();
		}
		// Returning true for every event, including down, keeps the move and up events coming to
		// this view.
		return true;
	}
}
