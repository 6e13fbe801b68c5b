/*
 * Shows a fixed block of phone-setup and troubleshooting instructions with a back label. The three
 * ways out behave differently: the back key finishes through AppManager and consumes the event;
 * the label finishes and then starts MainActivity; onBackPressed finishes and also starts
 * MainActivity.
 */
package cn.garredex.driver.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.garredex.driver.R;
import cn.garredex.driver.utils.AppManager;

public class SoftwareInstruction extends BaseActivity implements View.OnClickListener
{
	private TextView orderListBack;
	private TextView instruction_content;
	/**
	 * Static instruction text that initView copies into instruction_content.
	 */
	private String content = "手机设置\n\n1.进入手机设置界面——权限管理——应用，找到该软件，开启信任此应用、应用自动启动、悬浮窗这三个设置。\n\n2，进入手机设置界面——高级设置——电池管理——受保护应用，找到速达出行司机端然后打开受保护。\n\n3，主界面在五秒左右，会在右上角显示司机端长连接和服务的本地启动情况，正常运行时，左上角显示绿色对号，其他情况时，显示红色错号。\n\n\n提示 \n\n当右上角长时间显示红色错号时，请先检查您的网络连接情况，若失去网络连接，重新连接网络后，一段时间内会自动恢复正常；若确认网络连接没问题，您可尝试结束应用并清理手机内存(按菜单键清空手机)，然后重启应用点击下班，上班就能正常工作。";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_softwareinstruction);
		initView();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean flag = false;
		// Returning true consumes the back key, so the event goes no further after AppManager
		// finishes this activity.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			AppManager.getAppManager().finishActivity(this);
			flag = true;
		}
		else
		{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	private void initView()
	{
		orderListBack = (TextView) findViewById(R.id.orderListBack);
		setTextViewTypeface(orderListBack);
		orderListBack.setOnClickListener(this);
		instruction_content = (TextView) findViewById(R.id.instruction_content);
		instruction_content.setText(content);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.orderListBack:
			AppManager.getAppManager().finishActivity(this);
			// The activity is finished first and then MainActivity is started to replace it.
			startActivity(new Intent(this, MainActivity.class));
			break;

		default:
			break;
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		startActivity(new Intent(this, MainActivity.class));
	}
}
