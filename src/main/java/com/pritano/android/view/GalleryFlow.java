package com.pritano.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

import com.pritano.android.R;

/**
 * Banner gallery that moves one item per fling. With the GalleryStyle attributes it can also
 * turn (needTrans) and shrink (needZoom) the items away from the centre; both are off by default.
 */
@SuppressWarnings("deprecation")
public class GalleryFlow extends Gallery {

	private static final int MAX_ROTATION_ANGLE = 60;
	/** Camera depth of an item one width off centre; a larger depth draws it smaller. */
	private static final float MAX_ZOOM_DEPTH = 120f;

	private final Camera camera = new Camera();
	private boolean needTrans;
	private boolean needZoom;

	public GalleryFlow(Context context) {
		super(context);
		init(context, null);
	}

	public GalleryFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public GalleryFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GalleryStyle);
			needTrans = a.getBoolean(R.styleable.GalleryStyle_needTrans, false);
			needZoom = a.getBoolean(R.styleable.GalleryStyle_needZoom, false);
			a.recycle();
		}
		setStaticTransformationsEnabled(needTrans || needZoom);
	}

	/**
	 * A fling of any speed steps one item, left or right, instead of sliding past several.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		int keyCode = velocityX > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
		onKeyDown(keyCode, null);
		return true;
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		if (!needTrans && !needZoom) {
			return false;
		}
		int galleryCenter = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
		int childCenter = child.getLeft() + child.getWidth() / 2;
		int childWidth = Math.max(child.getWidth(), 1);
		// -1 .. 1: how far the child's centre is from the gallery's, in child widths.
		float offset = Math.max(-1f, Math.min(1f, (float) (galleryCenter - childCenter) / childWidth));

		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		Matrix matrix = t.getMatrix();
		camera.save();
		if (needZoom) {
			camera.translate(0f, 0f, MAX_ZOOM_DEPTH * Math.abs(offset));
		}
		if (needTrans) {
			camera.rotateY(MAX_ROTATION_ANGLE * offset);
		}
		camera.getMatrix(matrix);
		camera.restore();
		int halfWidth = child.getWidth() / 2;
		int halfHeight = child.getHeight() / 2;
		matrix.preTranslate(-halfWidth, -halfHeight);
		matrix.postTranslate(halfWidth, halfHeight);
		return true;
	}
}
