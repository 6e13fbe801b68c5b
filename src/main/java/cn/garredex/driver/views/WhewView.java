/*
 * Animates three rings that grow from the centre to half the shorter side while fading, redrawing
 * every frame.
 */
package cn.garredex.driver.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * 水波纹：从中心不断向外扩散的圆环
 */
public class WhewView extends View {

	private static final int PERIOD = 2000;
	private static final int RINGS = 3;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public WhewView(Context context) {
		this(context, null);
	}

	public WhewView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.rgb(0x33, 0x99, 0xFF));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
		long now = SystemClock.uptimeMillis();
		for (int i = 0; i < RINGS; i++) {
			// Rings are offset by a third of the 2000 ms period. At uptime 2500, progress is 0.25,
			// 0.58 and 0.92, so the outermost ring is nearly transparent.
			float progress = ((now + i * PERIOD / RINGS) % PERIOD) / (float) PERIOD;
			mPaint.setAlpha((int) (255 * (1 - progress)));
			canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, maxRadius * progress, mPaint);
		}
		// The next frame is requested every time, so the animation runs as long as the view is
		// drawn.
		postInvalidateOnAnimation();
	}
}
