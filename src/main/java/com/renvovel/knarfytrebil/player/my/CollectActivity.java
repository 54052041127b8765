/*
 * Shows collected items on two tab pages, one fragment per tab, created on first use and then
 * swapped with hide and show so each keeps its views and data. The tab listener hides every
 * visible fragment, then shows or adds the fragment for the selected position, all in one
 * transaction. initView also installs the first page directly and reuses page fragments restored
 * after recreation.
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

import java.util.List;

public class CollectActivity extends BaseActivity {
    private TabLayout mTabLayout;
    private FragmentManager fm = null;
    private CollectClassLiveFragment collectClassLiveFragment;
    private CollectCourseFragment collectCourseFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        clearWindowBackground();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_my_collect);
        fm = getSupportFragmentManager();
        initView();
    }

    private void initView() {
        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                FragmentTransaction transaction = fm.beginTransaction();
                // Hiding every visible fragment first leaves only the selected page showing after
                // the commit.
                List<Fragment> fragments = fm.getFragments();
                for (Fragment fragment : fragments) {
                    if (fragment != null) {
                        if (fragment.isVisible()) {
                            transaction.hide(fragment);
                        }
                    }
                }
                // Only positions 0 and 1 have pages; any other position just hides the current
                // page.
                switch (tab.getPosition()) {
                    case 0:
                        // The first visit adds the page; later visits show the existing instance,
                        // so its state is kept.
                        if (collectClassLiveFragment == null) {
                            collectClassLiveFragment = new CollectClassLiveFragment();
                            transaction.add(R.id.collect_content, collectClassLiveFragment);
                        } else {
                            transaction.show(collectClassLiveFragment);
                        }
                        break;
                    case 1:
                        if (collectCourseFragment == null) {
                            collectCourseFragment = new CollectCourseFragment();
                            transaction.add(R.id.collect_content, collectCourseFragment);
                        } else {
                            transaction.show(collectCourseFragment);
                        }
                        break;
                }
                // Unlike commit, this does not throw when the activity's state was already saved,
                // but the change may then be lost on restore.
                transaction.commitAllowingStateLoss();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Puts the first tab's page in place at startup. The listener above only reacts to later
        // tab selections.
        // Page fragments restored by the fragment manager after recreation are reused.
        for (Fragment fragment : fm.getFragments()) {
            if (fragment instanceof CollectClassLiveFragment) {
                collectClassLiveFragment = (CollectClassLiveFragment) fragment;
            } else if (fragment instanceof CollectCourseFragment) {
                collectCourseFragment = (CollectCourseFragment) fragment;
            }
        }
        FragmentTransaction transaction = fm.beginTransaction();
        // A restored course page is hidden so that only the first tab's page shows at startup.
        if (collectCourseFragment != null) {
            transaction.hide(collectCourseFragment);
        }
        if (collectClassLiveFragment == null) {
            collectClassLiveFragment = new CollectClassLiveFragment();
            transaction.add(R.id.collect_content, collectClassLiveFragment);
        } else {
            transaction.show(collectClassLiveFragment);
        }
        transaction.commitAllowingStateLoss();
        // The back image goes through onBackPressed rather than closing the activity directly.
        findViewById(R.id.backImage).setOnClickListener(view -> onBackPressed());
    }
}
