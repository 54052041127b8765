/*
 * A static page that only sets its layout and lets the back image finish the activity, returning
 * to the screen that opened it.
 */
package com.renvovel.knarfytrebil.player.my;

import android.os.Bundle;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.BaseActivity;

/**
 * Copyright notice opened from the about screen (it passes "type" 0, the only page there is).
 */
public class FunctionAboutUsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_function_about_us);
        findViewById(R.id.backImage).setOnClickListener(v -> finish());
    }
}
