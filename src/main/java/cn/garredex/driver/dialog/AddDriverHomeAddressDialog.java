/*
 * A titled dialog with one text box and sure/cancel buttons, reused for different prompts through
 * setTitleAndHit. Clicks go to the bound AddAddressListener together with the dialog, so the
 * listener reads getAddressMessage and decides when to dismiss.
 */
package cn.garredex.driver.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import cn.garredex.driver.R;
import cn.garredex.driver.listeners.AddAddressListener;

/**
 * 输入框对话框（家庭住址、请假原因）
 */
public class AddDriverHomeAddressDialog extends Dialog implements View.OnClickListener {

	private TextView title;
	private EditText address;
	private AddAddressListener listener;

	public AddDriverHomeAddressDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_add_address);
		title = (TextView) findViewById(R.id.addAddressTitle);
		address = (EditText) findViewById(R.id.addAddressMessage);
		findViewById(R.id.addAddressSure).setOnClickListener(this);
		findViewById(R.id.addAddressCancel).setOnClickListener(this);
	}

	public void setTitleAndHit(String title, String hint) {
		this.title.setText(title);
		address.setHint(hint);
	}

	public void bindListener(AddAddressListener listener) {
		this.listener = listener;
	}

	/**
	 * The text is trimmed, so input of only spaces returns an empty string.
	 */
	public String getAddressMessage() {
		return address.getText().toString().trim();
	}

	@Override
	public void onClick(View v) {
		// Without a listener, both buttons just close the dialog. With one, the dialog stays open
		// until the listener dismisses it, and any view other than the sure button counts as
		// cancel.
		if (listener == null) {
			dismiss();
		} else if (v.getId() == R.id.addAddressSure) {
			listener.onSureAddAddress(this);
		} else {
			listener.onCancelAddAddress(this);
		}
	}
}
