// Stand-in for the Baidu map SDK (a renderer, not served): a marker image, from a bitmap or a drawable resource.
package com.baidu.mapapi.map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public final class BitmapDescriptor {

	private Bitmap bitmap;
	private final int resId;

	BitmapDescriptor(Bitmap bitmap, int resId) {
		this.bitmap = bitmap;
		this.resId = resId;
	}

	Bitmap getBitmap(Resources res) {
		if (bitmap == null) {
			Drawable d = res.getDrawable(resId, null);
			int w = Math.max(1, d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : 48);
			int h = Math.max(1, d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : 48);
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			d.setBounds(0, 0, w, h);
			d.draw(new Canvas(bitmap));
		}
		return bitmap;
	}
}
