/*
 * One dialog serves two forms chosen by setFlag: a password change or a phone number change, each
 * with old, new and repeated new fields. setFlag rewrites the title, hints and input types of the
 * same three fields, and the getters return their trimmed text. Confirm and cancel are passed to
 * the listener, which decides whether to dismiss.
 */
package cn.garredex.driver.views;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import cn.garredex.driver.R;
import cn.garredex.driver.listeners.ResetDialogListener;

/**
 * 修改密码(flag 0)或手机号(flag 1)：原值、新值、确认新值
 */
public class ResetDialog extends Dialog implements View.OnClickListener {

	private int flag;
	private TextView title;
	private EditText oldMessage, newMessage, confirmNewMessage;
	private ResetDialogListener listener;

	public ResetDialog(Context context, int theme) {
		super(context, theme);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_reset);
		title = (TextView) findViewById(R.id.resetDialogTitle);
		oldMessage = (EditText) findViewById(R.id.resetOldMessage);
		newMessage = (EditText) findViewById(R.id.resetNewMessage);
		confirmNewMessage = (EditText) findViewById(R.id.resetConfirmNewMessage);
		findViewById(R.id.resetConfirm).setOnClickListener(this);
		findViewById(R.id.resetCancel).setOnClickListener(this);
		// Starts in password mode; call setFlag(1) for the phone form, then setPhoneNumber to fill
		// the old number.
		setFlag(0);
	}

	public void setFlag(int flag) {
		this.flag = flag;
		if (flag == 0) {
			int password = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
			title.setText("修改密码");
			setField(oldMessage, "请输入原密码", password);
			setField(newMessage, "请输入新密码", password);
			setField(confirmNewMessage, "请再次输入新密码", password);
			// Enabled again here because the phone form disables this field and the dialog may be
			// switched back.
			oldMessage.setEnabled(true);
		} else {
			title.setText("修改手机号");
			setField(oldMessage, "原手机号", InputType.TYPE_CLASS_PHONE);
			setField(newMessage, "请输入新手机号", InputType.TYPE_CLASS_PHONE);
			setField(confirmNewMessage, "请再次输入新手机号", InputType.TYPE_CLASS_PHONE);
			// 原手机号只显示，不可修改
			oldMessage.setEnabled(false);
		}
	}

	private void setField(EditText field, String hint, int inputType) {
		field.setHint(hint);
		field.setInputType(inputType);
	}

	public int getFlag() {
		return flag;
	}

	public void setPhoneNumber(String phoneNumber) {
		// A null or empty number shows the placeholder text, which getOldMessage then returns as
		// the old value.
		oldMessage.setText(TextUtils.isEmpty(phoneNumber) ? "暂无信息" : phoneNumber);
	}

	public void setListener(ResetDialogListener listener) {
		this.listener = listener;
	}

	public String getOldMessage() {
		return oldMessage.getText().toString().trim();
	}

	public String getNewMessage() {
		return newMessage.getText().toString().trim();
	}

	public String getConfirmNewMessage() {
		return confirmNewMessage.getText().toString().trim();
	}

	@Override
	public void onClick(View v) {
		// Without a listener any tap just closes the dialog; with one, neither button dismisses it
		// here.
		if (listener == null) {
			dismiss();
		} else if (v.getId() == R.id.resetConfirm) {
			listener.resetMessageListener(this);
		} else {
			listener.cancelDialogListener(this);
		}
	}
}
