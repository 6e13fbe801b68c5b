/*
 * A title-less loading dialog that ignores taps outside it; the back key can still cancel it,
 * since cancelable is left unchanged.
 */
package cn.garredex.driver.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import cn.garredex.driver.R;

/**
 * 网络请求时的加载框
 */
public class WhiteSnowLoadingDialog extends Dialog {

	public WhiteSnowLoadingDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_white_snow_loading);
		setCanceledOnTouchOutside(false);
	}
}
