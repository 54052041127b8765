/*
 * Shows a consultation history screen with two tabs, calls and text messages, held as fragments in
 * one container. The radio group's listener hides the other tab's fragment and either adds or
 * re-shows the chosen one. It also moves the slider marker under the checked button. If the screen
 * was opened with hasNewMessage set, destroying it sends a refresh broadcast.
 */
package com.renvovel.knarfytrebil.player.consultation;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.renvovel.knarfytrebil.player.BaseActivity;
import com.renvovel.knarfytrebil.player.R;

/**
 * 咨询记录界面
 *
 */
public class ConsultationLogActivity extends BaseActivity implements View.OnClickListener {

    private RadioGroup radioGroup;

    private FragmentManager fm = null;

    private CallConsultationFragment callConsultationFragment;

    private TextConsultationFragment textConsultationFragment;

    private LinearLayout ll_slider;

    private boolean isHasNewMessage;  //是否有新聊天信息

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isHasNewMessage = getIntent().getBooleanExtra("hasNewMessage", false);
        fm = getSupportFragmentManager();
        // Fragments are looked up by tag before any are added, so after the activity is recreated
        // the restored ones are reused instead of being added a second time.
        callConsultationFragment = (CallConsultationFragment) fm.findFragmentByTag("call");
        textConsultationFragment = (TextConsultationFragment) fm.findFragmentByTag("text");
        setContentView(R.layout.activity_consultation_log);
        findViewById(R.id.backImage).setOnClickListener(this);
        // Gives the divider full width and a height of 1 pixel.
        findViewById(R.id.line_view).setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1)
        );
        ll_slider = (LinearLayout) findViewById(R.id.ll_slider);
        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                FragmentTransaction ft= fm.beginTransaction();
                // Each fragment is added the first time its tab is picked and only hidden or shown
                // after that, so it keeps its view and state when the user switches tabs.
                switch (checkedId) {
                    case R.id.buttonCall:
                        if (textConsultationFragment != null) {
                            ft.hide(textConsultationFragment);
                        }
                        if (callConsultationFragment == null) {
                            callConsultationFragment = new CallConsultationFragment();
                            ft.add(R.id.consultation_content, callConsultationFragment, "call");
                        } else {
                            ft.show(callConsultationFragment);
                        }
                        // The slider holds one marker per tab: child 0 for calls and child 1 for
                        // messages.
                        ll_slider.getChildAt(0).setVisibility(View.VISIBLE);
                        ll_slider.getChildAt(1).setVisibility(View.INVISIBLE);
                        break;
                    case R.id.buttonMessage:
                        if (callConsultationFragment != null) {
                            ft.hide(callConsultationFragment);
                        }
                        if (textConsultationFragment == null) {
                            textConsultationFragment = new TextConsultationFragment();
                            ft.add(R.id.consultation_content, textConsultationFragment, "text");
                        } else {
                            ft.show(textConsultationFragment);
                        }
                        ll_slider.getChildAt(0).setVisibility(View.INVISIBLE);
                        ll_slider.getChildAt(1).setVisibility(View.VISIBLE);
                        break;
                }
                ft.commit();
            }
        });
        // This must come after the listener is set, because the check fires it and that builds the
        // call tab on first display.
        radioGroup.check(R.id.buttonCall);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backImage:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Closes with a slide-out animation instead of the default transition.
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sends the refresh action only when the launching intent set hasNewMessage, so that a
        // receiver can reload its messages.
        if(isHasNewMessage) {
            Intent intent = new Intent("com.renvovel.consult.MESSAGE_REFRESH");
            sendBroadcast(intent);
        }
    }
}
