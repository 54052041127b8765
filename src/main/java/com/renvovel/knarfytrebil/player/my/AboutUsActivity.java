/*
 * A static page: onCreate sets the layout and makes the back image finish the activity, with no
 * other state or logic.
 */
package com.renvovel.knarfytrebil.player.my;

import android.os.Bundle;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.BaseActivity;

/**
 * "About us" page opened from the about screen: the app's name and a short introduction.
 */
public class AboutUsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        // finish returns to the screen below this one in the back stack.
        findViewById(R.id.backImage).setOnClickListener(v -> finish());
    }
}
