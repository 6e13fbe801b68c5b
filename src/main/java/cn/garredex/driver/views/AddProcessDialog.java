/*
 * A plain Dialog with the given theme; the constructor only forwards to Dialog.
 */
package cn.garredex.driver.views;

import android.app.Dialog;
import android.content.Context;

/**
 * 添加流程的对话框，结果交给 AddProcessListener
 */
public class AddProcessDialog extends Dialog {

	public AddProcessDialog(Context context, int theme) {
		super(context, theme);
	}
}
