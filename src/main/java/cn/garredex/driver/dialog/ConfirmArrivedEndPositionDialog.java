/*
 * A confirm dialog whose title and content are set by the caller. Cancel always dismisses, while
 * confirm does nothing until setOnConfirmClickListener supplies a handler. The optional
 * stop-service checkbox is read with getStopServiceState.
 */
package cn.garredex.driver.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.garredex.driver.R;

/**
 * 确认框：标题、内容、确定和取消，可带“暂停服务”选项
 */
public class ConfirmArrivedEndPositionDialog extends Dialog {

	private TextView title, content, confirm;
	private CheckBox stopService;

	public ConfirmArrivedEndPositionDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_confirm_arrived);
		title = (TextView) findViewById(R.id.confirmDialogTitle);
		content = (TextView) findViewById(R.id.confirmDialogContent);
		confirm = (TextView) findViewById(R.id.confirmDialogConfirm);
		stopService = (CheckBox) findViewById(R.id.confirmDialogStopService);
		findViewById(R.id.confirmDialogCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public void setTitleAndContent(String title, String content) {
		this.title.setText(title);
		this.content.setText(content);
	}

	/**
	 * The handler replaces any earlier one and must dismiss the dialog itself; nothing here closes
	 * it on confirm.
	 */
	public void setOnConfirmClickListener(View.OnClickListener listener) {
		confirm.setOnClickListener(listener);
	}

	/**
	 * This only shows the checkbox; there is no counterpart to hide it again.
	 */
	public void setCheckBoxVisible() {
		stopService.setVisibility(View.VISIBLE);
	}

	/**
	 * @return 是否勾选了暂停服务
	 */
	public boolean getStopServiceState() {
		// Reads the checked state even when the box was never shown.
		return stopService.isChecked();
	}
}
