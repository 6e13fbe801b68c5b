/*
 * Reuses the audit screen unchanged, swapping only the title and state text resources it formats.
 */
package cn.garredex.driver.activities;

import cn.garredex.driver.R;

/**
 * 司机资料待认证(审核状态0):与审核中界面相同,文字不同
 */
public class DriverCertificationActivity extends DriverAuditActivity {

	@Override
	protected int titleId() {
		return R.string.base_certification_title;
	}

	@Override
	protected int stateTextId() {
		return R.string.base_certification_state;
	}
}
