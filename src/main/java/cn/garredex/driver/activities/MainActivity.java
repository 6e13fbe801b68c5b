/*
 * Runs the driver's main screen, a bottom bar of three tabs: two tabs swap fragments inside the
 * contentRoot container, and the middle tab opens ProcessingActivity. onCreate inflates the
 * layout, then initViews binds the views and selects tab 0, then initEvent attaches the listeners.
 * Each fragment is created once, the first time its tab is chosen, and after that is only hidden
 * and shown. A back press must be repeated within two seconds to exit the app.
 */
package cn.garredex.driver.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.garredex.driver.R;
import cn.garredex.driver.fragment.ListenOrderFragment;
import cn.garredex.driver.fragment.MineFragment;
import cn.garredex.driver.utils.AppManager;

public class MainActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

	/**
	 * Tab containers: listenOrder and mine switch fragments on click, and processing opens another
	 * activity.
	 */
	private FrameLayout listenOrder;

	private FrameLayout processing;

	private FrameLayout mine;

	private FragmentManager fm;

	private ImageView listenOrderIv;

	private TextView listenOrderTv;

	private ImageView mineIv;

	private TextView mineTv;

	private TextView processingTv;

	/**
	 * Stays null until tab 0 is first selected; from then on the same instance is shown and hidden
	 * rather than added again.
	 */
	private Fragment listenOrderFragment;

	/**
	 * Lazily created for tab 1 in the same way as listenOrderFragment.
	 */
	private Fragment mineFragment;

	/**
	 * Time in milliseconds of the last back press that showed the exit hint. It starts at 0, so
	 * the first press always shows the hint.
	 */
	private long timeSpace;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initViews();
		initEvent();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that later getIntent calls return the newest intent
		// delivered to this running instance, not the one that first launched it.
		setIntent(intent);
	}
	
	private void initEvent() {
		listenOrder.setOnClickListener(this);
		processing.setOnClickListener(this);
		mine.setOnClickListener(this);
		// The touch listener only recolours processingTv while the tab is pressed; onTouch returns
		// false, so the click listener still gets the tap.
		processing.setOnTouchListener(this);
	}

	private void initViews() {
		processingTv = (TextView) findViewById(R.id.processingTv);
		listenOrder = (FrameLayout) findViewById(R.id.listenOrder);
		listenOrderIv = (ImageView) findViewById(R.id.listenOrderIv);
		listenOrderTv = (TextView) findViewById(R.id.listenOrderTv);
		processing = (FrameLayout) findViewById(R.id.processing);
		mine = (FrameLayout) findViewById(R.id.mine);
		mineIv = (ImageView) findViewById(R.id.mineIv);
		mineTv = (TextView) findViewById(R.id.mineTv);
		// The fragment manager must be assigned before setCurrentFragment(0) runs, because that
		// method opens a transaction on it.
		fm = getSupportFragmentManager();
		setCurrentFragment(0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.listenOrder:
			setCurrentFragment(0);
			break;
		case R.id.processing:
			Intent intent = new Intent();
			intent.setClass(this, ProcessingActivity.class);
			startActivity(intent);
			break;
		case R.id.mine:
			setCurrentFragment(1);
			break;
		default:
			break;
		}

	}

	/**
	 * Index 0 or 1 hides every fragment already added, highlights that tab, then adds its fragment
	 * on first use or shows it again. Index 2 starts ProcessingActivity, and its transaction still
	 * carries the hides. Any other index commits only the hides.
	 */
	private void setCurrentFragment(int i) {
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		// Hiding is queued in the same transaction as the add or show, so one commit switches the
		// visible fragment.
		hideAllFragment(fragmentTransaction);
		switch (i) {
		case 0:
			setCurrentTabBackground(0);
			if (listenOrderFragment == null) {
				listenOrderFragment = new ListenOrderFragment();
				fragmentTransaction.add(R.id.contentRoot, listenOrderFragment);
			} else {
				fragmentTransaction.show(listenOrderFragment);
			}
			break;
			
		case 1:
			setCurrentTabBackground(1);
			if (mineFragment == null) {
				mineFragment = new MineFragment();
				fragmentTransaction.add(R.id.contentRoot, mineFragment);
			} else {
				fragmentTransaction.show(mineFragment);
			}
			break;

		case 2:
			startActivity(new Intent(this, ProcessingActivity.class));
			break;

		default:
			break;
		}
		fragmentTransaction.commit();
	}

	/**
	 * Resets both tabs to their normal look first, then gives the chosen tab the pressed icon, the
	 * bg_yun background and actionBarColor text; any other index leaves both tabs normal.
	 */
	private void setCurrentTabBackground(int i) {
		resetAllTabBackground();
		switch (i) {
		case 0:
			listenOrderIv.setImageDrawable(getResources().getDrawable(R.drawable.icon_listen_order_pressed));
			listenOrderIv.setBackgroundResource(R.drawable.bg_yun);
			listenOrderTv.setTextColor(getResources().getColor(R.color.actionBarColor));
			break;
		case 1:
			mineIv.setImageDrawable(getResources().getDrawable(R.drawable.icon_mine_pressed));
			mineIv.setBackgroundResource(R.drawable.bg_yun);
			mineTv.setTextColor(getResources().getColor(R.color.actionBarColor));
			break;

		default:
			break;
		}

	}

	private void hideAllFragment(FragmentTransaction fragmentTransaction) {
		if (listenOrderFragment != null)
			fragmentTransaction.hide(listenOrderFragment);
		if (mineFragment != null)
			fragmentTransaction.hide(mineFragment);
	}

	private void resetAllTabBackground() {
		listenOrderIv.setImageDrawable(getResources().getDrawable(R.drawable.icon_listen_order_normal));
		listenOrderIv.setBackgroundColor(Color.WHITE);
		listenOrderTv.setTextColor(Color.BLACK);
		mineIv.setImageDrawable(getResources().getDrawable(R.drawable.icon_mine_normal));
		mineIv.setBackgroundColor(Color.WHITE);
		mineTv.setTextColor(Color.BLACK);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Example: a press at 10000 ms stores 10000 and shows the hint. A second press at
			// 11500 ms gives a gap of 1500, which is not over 2000, so AppExit runs. A second
			// press at 12500 ms would instead store the new time and show the hint again.
			if (System.currentTimeMillis() - timeSpace > 2000) {
				timeSpace = System.currentTimeMillis();
				Toast.makeText(MainActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			} else {
				AppManager.getAppManager().AppExit(this);
			}
			// Returning true consumes the back key, so the default handling that would finish this
			// activity does not run; other keys fall through to super.
			return true;
		}
		return super.onKeyDown(keyCode, e);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// ACTION_DOWN on the processing tab sets processingTv to actionBarColor and ACTION_UP sets
		// it back to black; any other action leaves the colour as it is.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			switch (v.getId()) {
			case R.id.processing:
				processingTv.setTextColor(getResources().getColor(R.color.actionBarColor));
				break;
			
			default:
				break;
			}
			break;
		case MotionEvent.ACTION_UP:
			switch (v.getId()) {
			case R.id.processing:
				processingTv.setTextColor(getResources().getColor(R.color.black));
				break;
			
			default:
				break;
			}
			break;
		default:
			break;
		}
		// Returning false leaves the event unconsumed, so the view's normal click handling still
		// fires onClick.
		return false;
	}
}
