/*
 * Shows an audit-state screen whose title and state text come from the overridable titleId and
 * stateTextId. The state number from the driverAduitState extra is formatted into that text. The
 * single back button opens LoginActivity and finishes this screen.
 */
package cn.garredex.driver.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.garredex.driver.R;

/**
 * 司机资料审核中
 */
public class DriverAuditActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_driver_audit);
		// Defaults to 1 when the extra is missing.
		int state = getIntent().getIntExtra("driverAduitState", 1);
		((TextView) findViewById(R.id.aduitTitleText)).setText(titleId());
		((TextView) findViewById(R.id.aduitStateText)).setText(getString(stateTextId(), state));
		findViewById(R.id.backToLogin).setOnClickListener(this);
	}

	protected int titleId() {
		return R.string.base_audit_title;
	}

	protected int stateTextId() {
		return R.string.base_audit_state;
	}

	@Override
	public void onClick(View v) {
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}
}
