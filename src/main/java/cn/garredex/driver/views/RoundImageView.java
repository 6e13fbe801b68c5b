/*
 * Adds nothing to CircleImageView; both constructors forward, so it clips to the same centred
 * circle.
 */
package cn.garredex.driver.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 圆形图片，裁剪方式同 CircleImageView
 */
public class RoundImageView extends CircleImageView {

	public RoundImageView(Context context) {
		super(context);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
