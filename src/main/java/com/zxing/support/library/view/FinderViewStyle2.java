/*
 * Draws a scanner overlay: a dark translucent mask outside the camera framing rect, four corner
 * bitmaps at its corners, and a laser bitmap that moves down 8 pixels per draw and jumps back to
 * the top. onDraw calls drawMask, drawCorners and drawLaser in that order, so the laser is painted
 * on top, then asks for the frame region to be redrawn 10 ms later. The laser position and its
 * bottom limit persist between draws, and the bottom is fixed at the first draw. Possible result
 * points are accepted and ignored. Nothing is drawn until setCamanerManager supplies a manager
 * with a non-null framing rect.
 */
package com.zxing.support.library.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.zxing.support.library.ScanDrawables;
import com.zxing.support.library.camera.CameraManager;

/**
 * This view is overlaid on top of the camera preview. It adds the viewfinder rectangle and partial
 * transparency outside it, as well as the corner images and the laser scanner animation.
 */
public final class FinderViewStyle2 extends View implements ResultPointListener {
	/**
	 * Static, so all instances share it; each constructor overwrites it with the pixel value for
	 * its own context's density.
	 */
	private static int laserInset ;

	private static int laserThickness ;

	private Bitmap topLeftCorner, topRightCorner, bottomLeftCorner, bottomRightCorner;

	// 扫描线条位置 Y坐标
	private int laserY;

	// 首次绘制时记录扫描框顶部和底部
	private boolean firstDraw = true;

	/**
	 * Set only on the first draw, so the laser keeps wrapping at that bottom even if the frame
	 * changes later.
	 */
	private int laserBottom;

	private int cornerOffset;

	private Paint paint;
	private final int maskColor;

	private Bitmap laserBitmap;

	private CameraManager cameraManager;

	public FinderViewStyle2(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Pixel sizes use dpToPx; at density 2.0, 20 dp gives 20*2+0.5 = 40.5, truncated to 40,
		// and 3 dp gives 6.
		cornerOffset = dpToPx(context, 0);
		laserInset = dpToPx(context, 20);
		laserThickness = dpToPx(context, 3);

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Resources resources = getResources();

		// The alpha byte 0xaa (170 of 255) makes the dark grey about two-thirds opaque.
		maskColor = 0xaa252525;

		topLeftCorner = BitmapFactory.decodeResource(resources, ScanDrawables.scan_corner_top_left);
		topRightCorner = BitmapFactory.decodeResource(resources, ScanDrawables.scan_corner_top_right);
		bottomLeftCorner = BitmapFactory.decodeResource(resources, ScanDrawables.scan_corner_bottom_left);
		bottomRightCorner = BitmapFactory.decodeResource(resources, ScanDrawables.scan_corner_bottom_right);

		// The cast assumes this resource decodes to a BitmapDrawable; any other drawable type
		// throws ClassCastException here.
		laserBitmap = ((BitmapDrawable) getResources().getDrawable(ScanDrawables.scan_laser)).getBitmap();
	}

	private void drawLaser(Canvas canvas, Rect frame) {

		if (firstDraw) {
			firstDraw = false;
			// 如果是第一次绘制，修改laserY,laserBottom值，使它正确的位于扫描框顶部和底部
			laserY = frame.top;
			laserBottom = frame.bottom;
		}

		// 设置扫描线条 Y 坐标位置，循环从上到下
		laserY += 8;
		// With top 200 and bottom 500, the first drawn position is 208, and the laser steps 216,
		// 224 and so on until it reaches 500 or more, then restarts at 200.
		if (laserY >= laserBottom) {
			laserY = frame.top;
		}
		Rect laserRect = new Rect();

		// The null source rect stretches the whole laser bitmap to a band inset by laserInset on
		// each side and laserThickness tall.
		laserRect.left = frame.left + laserInset;
		laserRect.right = frame.right - laserInset;
		laserRect.top = laserY;
		laserRect.bottom = laserRect.top + laserThickness;
		canvas.drawBitmap(laserBitmap, null, laserRect, paint);
	}

	private void drawMask(Canvas canvas, Rect frame) {
		int width = canvas.getWidth();
		int height = canvas.getHeight();

		paint.setColor(maskColor);
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
		canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
		canvas.drawRect(0, frame.bottom + 1, width, height, paint);
	}

	private void drawCorners(Canvas canvas, Rect frame) {

		// Full alpha is set again because bitmaps are drawn with this shared paint's alpha.
		paint.setColor(Color.WHITE);
		paint.setAlpha(0xFF);

		canvas.drawBitmap(topLeftCorner, frame.left + cornerOffset, frame.top + cornerOffset, paint);

		// Right-hand corners are placed by subtracting the bitmap width, and bottom ones by
		// subtracting the height, then shifted 2 pixels down.
		canvas.drawBitmap(topRightCorner, frame.right - cornerOffset - topRightCorner.getWidth(),
				frame.top + cornerOffset, paint);

		canvas.drawBitmap(bottomLeftCorner, frame.left + cornerOffset,
				frame.bottom - cornerOffset - bottomLeftCorner.getHeight() + 2, paint);

		canvas.drawBitmap(bottomRightCorner, frame.right - cornerOffset - bottomRightCorner.getWidth(),
				frame.bottom - cornerOffset - bottomRightCorner.getHeight() + 2, paint);

	}

	/**
	 * @param context
	 * @param dipValue dp
	 * @return Px
	 */
	public int dpToPx(Context context, float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds positive values to the nearest pixel.
		return (int) (dipValue * scale + 0.5f);
	}

	public void setCamanerManager(CameraManager cameraManager) {
		this.cameraManager = cameraManager;
	}

	@Override
	public void onDraw(Canvas canvas) {

		// Returning early also skips the redraw request, so the animation stops until something
		// invalidates the view.
		if (cameraManager == null) {
			return;
		}

		// 扫描框区域
		final Rect frame = cameraManager.getFramingRect();
		if (frame == null) {
			return;
		}

		drawMask(canvas, frame);
		drawCorners(canvas, frame);
		drawLaser(canvas, frame);

		// Request another update at the animation interval, but only repaint the framing rect.
		postInvalidateDelayed(10L, frame.left, frame.top, frame.right, frame.bottom);
	}

	/**
	 * Intentionally empty: this style draws no result points.
	 */
	@Override
	public void addPossibleResultPoint(ResultPoint point) {

	}
}
