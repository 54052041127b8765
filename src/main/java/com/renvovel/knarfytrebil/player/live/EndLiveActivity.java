/*
 * Shows the end-of-live screen with the audience count from the launching intent, and closes when
 * the return-home view is clicked.
 */
package com.renvovel.knarfytrebil.player.live;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renvovel.knarfytrebil.player.base.BaseActivity;
import com.renvovel.knarfytrebil.player.R;

public class EndLiveActivity extends BaseActivity implements View.OnClickListener {

    private TextView audienceNum;//观看人数


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_end_live);

        audienceNum = (TextView) findViewById(R.id.audienceNum);
        String numStr = getIntent().getStringExtra("audienceNum");
        // Drops the last character of the audienceNum extra, so a value of length n shows only its
        // first n - 1 characters.
        audienceNum.setText(numStr.substring(0, numStr.length() - 1));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.returnHomePage:
                finish();
                break;
        }
    }
}
