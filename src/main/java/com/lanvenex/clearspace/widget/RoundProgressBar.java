/*
 * A ring whose arc shows the used fraction of the storage, with the free MB written in its middle.
 * The ring is drawn only once setIsShowCircle(true) is called; start() sweeps the arc from empty
 * to the set fraction, while the number is redrawn whenever setAvailableValue changes it.
 */
package com.lanvenex.clearspace.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class RoundProgressBar extends View {
	private static final int RING_COLOR = 0xFF37474F;
	private static final int PROGRESS_COLOR = 0xFFFF8F00;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();

	private float mProgress = 0; // 已用比例 0~1
	private float mSweepProgress = 0; // 当前画出的比例
	private int mAvailableValue = 0; // 可用空间(MB)
	private boolean mIsShowCircle = false;

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setProgress(float progress) {
		mProgress = Math.max(0f, Math.min(1f, progress));
		invalidate();
	}

	public void setAvailableValue(int availableValue) {
		mAvailableValue = availableValue;
		invalidate();
	}

	public void setIsShowCircle(boolean isShowCircle) {
		mIsShowCircle = isShowCircle;
		invalidate();
	}

	/**
	 * Sweeps the arc from empty to the used fraction in one second.
	 */
	public void start() {
		ValueAnimator animator = ValueAnimator.ofFloat(0f, mProgress);
		animator.setDuration(1000);
		animator.addUpdateListener(animation -> {
			mSweepProgress = (float) animation.getAnimatedValue();
			invalidate();
		});
		animator.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float size = Math.min(getWidth(), getHeight());
		float stroke = size / 16;
		if (mIsShowCircle) {
			mOval.set(stroke, stroke, size - stroke, size - stroke);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(stroke);
			mPaint.setColor(RING_COLOR);
			canvas.drawArc(mOval, 0, 360, false, mPaint);
			mPaint.setColor(PROGRESS_COLOR);
			canvas.drawArc(mOval, -90, 360 * mSweepProgress, false, mPaint);
		}
		// 中间显示可用空间
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.WHITE);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(size / 6);
		canvas.drawText(mAvailableValue + " MB", size / 2, size / 2 + size / 18, mPaint);
	}
}
