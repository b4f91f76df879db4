/*
 * Draws the scanner overlay from the framing rectangle supplied by the camera manager. When a
 * result bitmap is set, the area outside the frame is shaded in the result color and the bitmap is
 * drawn over the frame. Otherwise the outside is masked, and a 2-pixel border, a laser line with
 * cycling alpha and dots for possible result points are drawn. Points reported through
 * addPossibleResultPoint are drawn as large dots on the next frame and as small half-transparent
 * dots on the frame after, then dropped. Each such draw asks for the frame region to be redrawn
 * 100 ms later, so nothing animates until setCamanerManager has supplied a manager.
 */
package com.zxing.support.library.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.zxing.support.library.ViewfinderColors;
import com.zxing.support.library.camera.CameraManager;

import java.util.Collection;
import java.util.HashSet;

/**
 * 这个类是具体绘制扫描界面背景，边框，激光，以及扫描成功的结果
 */
public final class FinderViewStyle1 extends View implements ResultPointListener {
	
	/**
	 * The alpha rises from 0 to 255 and falls back, one step per draw; after 8 draws the index
	 * wraps, so one cycle takes about 800 ms at the 100 ms redraw delay.
	 */
	private static final int[] WAVE_ALPHAS = {0, 64, 128, 192, 255, 192, 128, 64};
	
	// 每经过一次绘制循环，这个值就加1直到第七次，置为0，重新开始
	private int scannerAlphaIndex;
	// 绘制用的画笔
	private final Paint paint;
	// 透明区域以外的背景颜色
	private final int maskColor;
	// 扫描成功后显示的结果颜色
	private final int resultColor;
	// 扫描框边框的颜色
	private final int frameColor;
	// 激光线的颜色
	private final int laserColor;
	// 可能结果点的颜色
	private final int possibleResultColor;
	// 本轮新增的可能结果点
	private Collection<ResultPoint> possibleResultPoints;
	// 上一轮绘制的可能结果点
	private Collection<ResultPoint> lastPossibleResultPoints;
	
	// result小图
	private Bitmap resultBitmap;
	// 相机管理类
	private CameraManager cameraManager;
	
	public FinderViewStyle1(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Initialize these once for performance rather than calling them every time in onDraw().
		paint = new Paint();
		Resources resources = getResources();
		// 阴影区域
		maskColor = resources.getColor(ViewfinderColors.viewfinder_mask);
		// 扫描成功区域
		resultColor = resources.getColor(ViewfinderColors.result_view);
		// 矩形框外围的边框
		frameColor = resources.getColor(ViewfinderColors.viewfinder_frame);
		// 中间那条线的颜色
		laserColor = resources.getColor(ViewfinderColors.viewfinder_laser);
		// 识别成功的点
		possibleResultColor = resources.getColor(ViewfinderColors.possible_result_points);
		scannerAlphaIndex = 0;
		// Points collect in this set until the next onDraw takes the whole set and puts a new
		// empty one in its place.
		possibleResultPoints = new HashSet<>(5);
	}
	
	/**
	 * 作用：在原有的可能存在条形码的点列表上，新增了一个可能存在条形码的点
	 */
	@Override public void addPossibleResultPoint(final ResultPoint point) {
		// The point only shows once onDraw runs again; its coordinates are read later as offsets
		// from the frame's top-left corner.
		possibleResultPoints.add(point);
	}
	
	@Override public void onDraw(final Canvas canvas) {
		// With no camera manager, or no framing rect, nothing is drawn and no redraw is scheduled,
		// so the view stays blank until something else invalidates it.
		if (cameraManager != null) {
			// 扫描框区域
			final Rect frame = cameraManager.getFramingRect();
			if (frame != null) {
				// 画布宽度
				int width = canvas.getWidth();
				// 画布高度
				int height = canvas.getHeight();
				
				if (resultBitmap != null) {
					// 扫描成功时使用结果颜色
					paint.setColor(resultColor);
				} else {
					// 否则使用阴影颜色
					paint.setColor(maskColor);
				}
				
				// The four bands cover everything outside the frame, with frame.right and
				// frame.bottom treated as inclusive; for a frame from x=100 to x=300, the left
				// band ends at 100 and the right band starts at 301.
				canvas.drawRect(0, 0, width, frame.top, paint);
				canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
				canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
				canvas.drawRect(0, frame.bottom + 1, width, height, paint);
				
				if (resultBitmap != null) {
					// Draw the opaque result bitmap over the scanning rectangle
					paint.setAlpha(255);
					canvas.drawBitmap(resultBitmap, frame.left, frame.top, paint);
				} else {
					
					// Draw a two pixel solid border inside the frame
					// 绘制扫描边框样式
					paint.setColor(frameColor);
					// Border bands, each 2 pixels thick: rows top..top+2, columns left..left+2,
					// columns right-1..right+1 and rows bottom-1..bottom+1.
					canvas.drawRect(frame.left, frame.top, frame.right + 1, frame.top + 2, paint);
					canvas.drawRect(frame.left, frame.top + 2, frame.left + 2, frame.bottom - 1, paint);
					canvas.drawRect(frame.right - 1, frame.top, frame.right + 1, frame.bottom - 1, paint);
					canvas.drawRect(frame.left, frame.bottom - 1, frame.right + 1, frame.bottom + 1, paint);
					
					// Draw a "laser scanner" line through the middle to show decoding is active
					// 激光线颜色
					paint.setColor(laserColor);
					// 激光线透明度按WAVE_ALPHAS循环变化
					paint.setAlpha(WAVE_ALPHAS[scannerAlphaIndex]);
					// Advancing after reading gives the sequence 0, 64, …, 64, then back to 0; for
					// example, index 7 becomes 0.
					scannerAlphaIndex = (scannerAlphaIndex + 1) % WAVE_ALPHAS.length;
					// 扫描框中间的纵坐标
					int middle = frame.height() / 2 + frame.top;
					// 绘制中间的激光线
					canvas.drawRect(frame.left + 2, middle - 1, frame.right - 1, middle + 2, paint);
					
					// Both sets are captured before either field changes, so this frame's new
					// points become next frame's "last" points.
					Collection<ResultPoint> currentPossible = possibleResultPoints;
					Collection<ResultPoint> currentLast = lastPossibleResultPoints;
					// A frame with no new points clears the old ones, so small dots last at most
					// one frame.
					if (currentPossible.isEmpty()) {
						lastPossibleResultPoints = null;
					} else {
						possibleResultPoints = new HashSet<>(5);
						lastPossibleResultPoints = currentPossible;
						paint.setAlpha(255);
						paint.setColor(possibleResultColor);
						for (ResultPoint point : currentPossible) {
							// New points are drawn at radius 6 and full alpha, shifted from
							// frame-relative coordinates to canvas coordinates.
							canvas.drawCircle(frame.left + point.getX(), frame.top + point.getY(), 6.0f, paint);
						}
					}
					// The previous frame's points are drawn at radius 3 and alpha 127, so each
					// point fades over two frames.
					if (currentLast != null) {
						paint.setAlpha(127);
						paint.setColor(possibleResultColor);
						for (ResultPoint point : currentLast) {
							canvas.drawCircle(frame.left + point.getX(), frame.top + point.getY(), 3.0f, paint);
						}
					}
					
					// Request another update at the animation interval, but only repaint the framing rect.
					postInvalidateDelayed(100L, frame.left, frame.top, frame.right, frame.bottom);
				}
			}
		}
	}
	
	/**
	 * Must be called before any drawing happens; onDraw reads the framing rect from this manager
	 * on every pass.
	 */
	public void setCamanerManager(CameraManager cameraManager) {
		this.cameraManager = cameraManager;
	}
}
