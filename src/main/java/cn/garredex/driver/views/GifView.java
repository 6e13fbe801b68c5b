/*
 * Decodes a raw resource into a Movie and draws it scaled to fit and centred. While it plays,
 * onDraw picks the frame from the time since mMovieStart and asks for the next frame. Pausing
 * keeps the last frame time, and resuming moves mMovieStart back so play continues from that
 * frame.
 */
package cn.garredex.driver.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * 用 Movie 播放 raw 目录下的 GIF，可暂停
 */
public class GifView extends View {

	private Movie mMovie;
	private long mMovieStart;
	/**
	 * Frame time in ms inside the movie; while paused it stays fixed, so redraws show the same
	 * frame.
	 */
	private int mCurrentAnimationTime;
	private boolean mPaused;

	public GifView(Context context) {
		this(context, null);
	}

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Movie 不支持硬件加速绘制
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	public void setMovieResource(int movieResId) {
		InputStream is = getResources().openRawResource(movieResId);
		mMovie = Movie.decodeStream(is);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		requestLayout();
		invalidate();
	}

	public void setPaused(boolean paused) {
		mPaused = paused;
		if (!paused) {
			// Backdates the start by the frozen time: paused at 700 ms and resumed at uptime 5000,
			// the start becomes 4300, so the next frame is 700 again.
			mMovieStart = SystemClock.uptimeMillis() - mCurrentAnimationTime;
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mMovie == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			setMeasuredDimension(resolveSize(mMovie.width(), widthMeasureSpec),
					resolveSize(mMovie.height(), heightMeasureSpec));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mMovie == null || mMovie.width() <= 0 || mMovie.height() <= 0) {
			return;
		}
		if (!mPaused) {
			// A zero duration falls back to 1000 ms so the modulo never divides by zero.
			int duration = mMovie.duration() > 0 ? mMovie.duration() : 1000;
			mCurrentAnimationTime = (int) ((SystemClock.uptimeMillis() - mMovieStart) % duration);
		}
		mMovie.setTime(mCurrentAnimationTime);
		// The smaller ratio keeps the whole frame visible. A 200×100 GIF in a 400×400 view gets
		// scale 2. The offsets are in scaled units, giving x 0 and y 50, or 100 screen pixels of
		// margin above.
		float scale = Math.min((float) getWidth() / mMovie.width(), (float) getHeight() / mMovie.height());
		canvas.save();
		canvas.scale(scale, scale);
		mMovie.draw(canvas, (getWidth() / scale - mMovie.width()) / 2, (getHeight() / scale - mMovie.height()) / 2);
		canvas.restore();
		if (!mPaused) {
			postInvalidateOnAnimation();
		}
	}
}
