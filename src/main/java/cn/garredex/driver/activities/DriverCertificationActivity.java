package cn.garredex.driver.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.garredex.driver.R;

/**
 * 司机资料待认证(审核状态0)
 */
public class DriverCertificationActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_driver_certification);
		int state = getIntent().getIntExtra("driverAduitState", 0);
		((TextView) findViewById(R.id.aduitStateText)).setText(getString(R.string.base_certification_state, state));
		findViewById(R.id.backToLogin).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}
}
