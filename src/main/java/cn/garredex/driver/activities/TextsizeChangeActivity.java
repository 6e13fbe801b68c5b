/*
 * Lets the user pick one of three text sizes. The choice is stored as 1, 2 or 3 under the
 * "textsize" preference, and then SettingActivity is opened. The back arrow and the hardware Back
 * key both close this screen through AppManager.
 */
package cn.garredex.driver.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.garredex.driver.R;
import cn.garredex.driver.utils.AppManager;
import cn.garredex.driver.utils.SharedPreferenceUtil;

public class TextsizeChangeActivity extends BaseActivity implements View.OnClickListener {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_textsizechange);
        initView();
    }
    
    
    private void initView() {
        
        // Handles the three size options separately from the activity's own onClick, which only
        // handles the back arrow.
        View.OnClickListener listener = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                case R.id.text_small:
                    // Small, medium and large map to 1, 2 and 3. This picker is not finished, so
                    // it stays beneath the SettingActivity it starts.
                    SharedPreferenceUtil.putInt(TextsizeChangeActivity.this, "textsize", 1);
                    startActivity(new Intent(TextsizeChangeActivity.this,SettingActivity.class));
                    break;
                case R.id.text_medium:
                    SharedPreferenceUtil.putInt(TextsizeChangeActivity.this, "textsize", 2);
                    startActivity(new Intent(TextsizeChangeActivity.this,SettingActivity.class));
                    break;

                case R.id.text_large:
                    SharedPreferenceUtil.putInt(TextsizeChangeActivity.this, "textsize", 3);
                    startActivity(new Intent(TextsizeChangeActivity.this,SettingActivity.class));
                    break;
                default:
                    break;
                }
            }
        };
        findViewById(R.id.text_small).setOnClickListener(listener);
        findViewById(R.id.text_medium).setOnClickListener(listener);
        findViewById(R.id.text_large).setOnClickListener(listener);
        TextView userInfoBack = (TextView) findViewById(R.id.userInfoBack);
        setTextViewTypeface(userInfoBack);
        // The activity's onClick handles this view and closes the screen through AppManager.
        userInfoBack.setOnClickListener(this);
    }


    @Override
    protected void onStop() {
        super.onStop();
    }
    

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed (returns true) after closing through AppManager; all other keys go to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AppManager.getAppManager().finishActivity(this);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.userInfoBack:
            AppManager.getAppManager().finishActivity(this);
            break;

        default:
            break;
        }
    }
}
