package net.rendavo.mohamedelfaid;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/***
 * A {@link android.widget.FrameLayout} that draws a scrim on the insets of the system windows.
 * <p/>
 * The layout listens for insets <i>on itself</i> and draws the scrim once it has received insets.
 */

public class ScrimInsetsFrameLayout extends FrameLayout {

	/**
	 * First attribute of the styleable. When null, nothing is drawn over the insets.
	 */
	private Drawable scrim;
	private Rect insets;
	private Rect tempBounds = new Rect();
	private ScrimInsetsFrameLayout.OnInsetsCallback insetsCallback;

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initAttributes(context, attrs, defStyleAttr);
	}

	/**
	 * Only index 0 is read. Drawing stays off until fitSystemWindows supplies insets.
	 */
	private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
		if (typedArray == null) {
			return;
		}
		scrim = typedArray.getDrawable(0);
		typedArray.recycle();
		// Nothing to draw until insets have been received.
		setWillNotDraw(true);
	}

	/**
	 * Top and bottom bands span the full width. The side bands run only between them, so corners
	 * are painted once. Example: 1080×1920 with top 63, bottom 126 gives top 0..63, bottom
	 * 1794..1920, sides 63..1794.
	 */
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		int width = getWidth();
		int height = getHeight();
		if (insets != null && scrim != null) {
			int sc = canvas.save();
			// Offsets by the scroll position so the bands stay on the visible window edges while
			// content scrolls.
			canvas.translate(getScrollX(), getScrollY());

			// Top...
			tempBounds.set(0, 0, width, insets.top);
			scrim.setBounds(tempBounds);
			scrim.draw(canvas);

			// Bottom...
			tempBounds.set(0, height - insets.bottom, width, height);
			scrim.setBounds(tempBounds);
			scrim.draw(canvas);

			// Left...
			tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrim.setBounds(tempBounds);
			scrim.draw(canvas);

			// Right...
			tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrim.setBounds(tempBounds);
			scrim.draw(canvas);

			canvas.restoreToCount(sc);
		}

	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// Copied so later changes to the caller's Rect do not move the bands.
		this.insets = new Rect(insets);
		setWillNotDraw(scrim == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		return true; // Consume insets
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Lets the scrim request redraws of this view. Cleared on detach so the drawable no longer
		// refers to the view.
		if (scrim != null) {
			scrim.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrim != null) {
			scrim.setCallback(null);
		}
	}

	public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}

	/**
	 * Callback that can be registered with {@link ScrimInsetsFrameLayout#setOnInsetsCallback(OnInsetsCallback)}; it declares no methods.
	 */
	public interface OnInsetsCallback {
	}
}
