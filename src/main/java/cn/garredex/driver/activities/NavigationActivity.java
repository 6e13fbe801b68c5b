/*
 * Shows, as text, the route-plan node passed in the ProcessingActivity.ROUTE_PLAN_NODE extra, or a
 * fallback message when the extra is missing.
 */
package cn.garredex.driver.activities;

import android.os.Bundle;
import android.widget.TextView;

import cn.garredex.driver.R;

import com.baidu.navisdk.adapter.BNRoutePlanNode;

/**
 * 导航界面:显示路线规划传来的节点
 */
public class NavigationActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_navigation);
		BNRoutePlanNode node = (BNRoutePlanNode) getIntent().getSerializableExtra(ProcessingActivity.ROUTE_PLAN_NODE);
		TextView text = (TextView) findViewById(R.id.navigationNode);
		if (node == null) {
			text.setText(R.string.base_navigation_no_node);
		} else {
			// The format arguments are the name, then longitude, then latitude, in that order.
			text.setText(getString(R.string.base_navigation_node, node.getName(), node.getLongitude(),
					node.getLatitude()));
		}
	}
}
