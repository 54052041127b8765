/*
 * Hosts two consultation-log fragments in one container and switches between them from a tab bar.
 * onCreate first picks up any fragment instances the FragmentManager already holds, so a recreated
 * activity reuses them instead of adding duplicates, and then shows tab 0. selectFragment hides
 * the other fragment and either shows the chosen one or creates and adds it on first use.
 */
package com.renvovel.knarfytrebil.player.my;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.BaseActivity;

public class ConsultationLogActivity extends BaseActivity implements View.OnClickListener {
    private TabLayout mTabLayout;
    private FragmentManager fm = null;
    private TextConsultationFragment textConsultationFragment;
    private CallConsultationFragment callConsultationFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fm = getSupportFragmentManager();
        // After the activity is recreated, the manager restores fragments that were added before;
        // finding them here keeps the null checks in selectFragment from adding a second copy.
        for (Fragment f : fm.getFragments()) {
            if (f instanceof TextConsultationFragment) {
                textConsultationFragment = (TextConsultationFragment) f;
            } else if (f instanceof CallConsultationFragment) {
                callConsultationFragment = (CallConsultationFragment) f;
            }
        }

        setContentView(R.layout.activity_consultation_log);

        mTabLayout = findViewById(R.id.tab_layout);
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                selectFragment(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Shows the first tab's fragment at start, before any tab selection event.
        selectFragment(0);
    }

    private void selectFragment(int index) {
        FragmentTransaction transaction = fm.beginTransaction();
        switch (index) {
            // Tab position 0 shows CallConsultationFragment and position 1 shows
            // TextConsultationFragment; any other position commits an empty transaction.
            case 0:
                if (textConsultationFragment != null) {
                    transaction.hide(textConsultationFragment);
                }
                if (callConsultationFragment == null) {
                    callConsultationFragment = new CallConsultationFragment();
                    transaction.add(R.id.consultation_content, callConsultationFragment);
                }else {
                    transaction.show(callConsultationFragment);
                }
                break;
            case 1:
                if (callConsultationFragment != null) {
                    transaction.hide(callConsultationFragment);
                }
                if (textConsultationFragment == null) {
                    textConsultationFragment = new TextConsultationFragment();
                    transaction.add(R.id.consultation_content, textConsultationFragment);
                } else {
                    transaction.show(textConsultationFragment);
                }
                break;

        }
        // commitAllowingStateLoss lets the switch run even after state was saved, but then the
        // change is not kept in that saved state.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only the back image is handled, and it closes the activity.
            case R.id.backImage:
                finish();
                break;
        }
    }
}
