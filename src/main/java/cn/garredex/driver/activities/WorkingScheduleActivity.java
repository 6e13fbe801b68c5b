/*
 * Shows a monthly work calendar through MonthDateView, with header text views for the date and
 * weekday. Left and right arrows change the month, a today button jumps back to today, and tapping
 * a date selects it. Each of these actions re-runs initForLeave, which enables the leave button
 * only for dates after now. The leave button opens AddDriverHomeAddressDialog with a reason
 * prompt. Confirming only dismisses the dialog and shows a waiting toast.
 */
package cn.garredex.driver.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.garredex.driver.R;
import cn.garredex.driver.dialog.AddDriverHomeAddressDialog;
import cn.garredex.driver.listeners.AddAddressListener;
import cn.garredex.driver.utils.AppManager;
import cn.garredex.driver.views.MonthDateView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class WorkingScheduleActivity extends BaseActivity implements View.OnClickListener, AddAddressListener {

	private TextView reChargeBack;
	private TextView ask_for_leave;
	
	private MonthDateView monthDateView;
    private ImageView iv_left, iv_right;
    private TextView tv_date, tv_week, tv_today;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Builds the integers 0 to 19 and passes them to setDaysHasThingList.
		List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < 20; i++) {
			list.add(i);
		}
		
		setContentView(R.layout.activity_workingschedule);
		reChargeBack = (TextView) findViewById(R.id.reChargeBack);
		ask_for_leave = (TextView) findViewById(R.id.ask_for_leave);
		setTextViewTypeface(reChargeBack);
		reChargeBack.setOnClickListener(this);
		ask_for_leave.setOnClickListener(this);
		iv_left = (ImageView) findViewById(R.id.iv_left);
		iv_right = (ImageView) findViewById(R.id.iv_right);
		monthDateView = (MonthDateView) findViewById(R.id.monthDateView);
		tv_date = (TextView) findViewById(R.id.date_text);
		tv_week = (TextView) findViewById(R.id.week_text);
		tv_today = (TextView) findViewById(R.id.tv_today);
		// Hands the date and weekday text views to the calendar view, so it can update them
		// itself.
		monthDateView.setTextView(tv_date, tv_week);
		monthDateView.setDaysHasThingList(list);
		// Tapping a date shows the selected day number in a toast and then refreshes the leave
		// button.
		monthDateView.setDateClick(new MonthDateView.DateClick() {
			@Override
			public void onClickOnDate() {
				Toast.makeText(WorkingScheduleActivity.this.getApplication(), "点击了："+monthDateView.getmSelDay(), Toast.LENGTH_SHORT).show();
				
				initForLeave();
			}
		});
		setOnlistener();
		// Sets the leave button state for the calendar's initial selection before any user action.
		initForLeave();
	}

	private void initForLeave() {
		int year = monthDateView.getmSelYear();
		int month = monthDateView.getmSelMonth();
		int day = monthDateView.getmSelDay();
		//指定一个日期
		Calendar calendar = Calendar.getInstance();
		// Calendar.set treats the month as zero-based and keeps the current time of day from
		// getInstance. Picking today therefore gives a moment just before nowDate, which is not
		// after it, so only tomorrow or later enables leave.
		calendar.set(year, month, day);
		Date selDate = calendar.getTime();
		//获取now日期
		Date nowDate = new Date();
		if(selDate.after(nowDate)){
			ask_for_leave.setText("申请请假");
			ask_for_leave.setClickable(true);
		}else{
			ask_for_leave.setText("没有请假记录");
			// Besides changing the label, this stops the button from delivering clicks, so past
			// dates and today cannot open the leave dialog.
			ask_for_leave.setClickable(false);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes directly, while the back arrow in onClick closes through AppManager.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	private void setOnlistener() {
        iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                monthDateView.onLeftClick();
                initForLeave();
            }
        });

        iv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                monthDateView.onRightClick();
                initForLeave();
            }
        });
        tv_today.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                monthDateView.setTodayToView();
                initForLeave();
            }
        });
    }

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.reChargeBack:// 返回键
			AppManager.getAppManager().finishActivity(this);
			break;
		case R.id.ask_for_leave:
			// Reuses the address dialog for leave requests, with this activity bound as the
			// listener for its cancel and confirm callbacks.
			AddDriverHomeAddressDialog dialog = new AddDriverHomeAddressDialog(this);
			dialog.show();
			dialog.bindListener(this);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setTitleAndHit("提示", "请输入您请假的原因...");
			
			break;
		default:
			break;
		}
	}

	@Override
	public void onCancelAddAddress(AddDriverHomeAddressDialog dialog) {
		dialog.dismiss();
	}

	@Override
	public void onSureAddAddress(AddDriverHomeAddressDialog dialog) {
		// Confirming only dismisses the dialog and shows a toast; the entered reason is not read
		// here.
		dialog.dismiss();
		Toast.makeText(this, "等待请假返回的结果", Toast.LENGTH_SHORT).show();
	}
}
