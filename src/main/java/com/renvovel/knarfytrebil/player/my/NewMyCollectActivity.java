/*
 * Shows three collection tabs (all, course, community) in one container, switched by a RadioGroup.
 * Each tab's fragment is created on its first selection and added under a fixed tag, and after
 * that it is only hidden or shown, never replaced. flag holds the id of the last checked button,
 * and getFragmentName turns that id into the tag, so the fragment on screen can be found and
 * hidden. When the activity is recreated, restored fragments are looked up by the same tags before
 * initView checks the first tab. deleteCollect passes a deletion to one tab's fragment, chosen by
 * type 0, 1 or 2.
 */
package com.renvovel.knarfytrebil.player.my;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.renvovel.knarfytrebil.player.base.BaseActivity;
import com.renvovel.knarfytrebil.player.R;

public class NewMyCollectActivity extends BaseActivity {
    private LinearLayout ll_slider;
    private FragmentManager fm = null;
    private CollectAllFragment collectAllFragment;
    private CollectCommunityFragment collectCommunityFragment;
    private CollectCourseFragment collectCourseFragment;

    /**
     * Id of the last checked button, or 0 before any selection; getFragmentName maps 0 to null, so
     * the first selection has no previous tag to hide.
     */
    private int flag = 0;
    private RadioGroup radioGroup;

    private final String mPageName = "NewMyCollectActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_my_collect_radio);

        fm = getSupportFragmentManager();
        if (savedInstanceState != null) {
            // Reuse the fragments the manager restored, hidden until a tab is selected again.
            collectAllFragment = (CollectAllFragment) fm.findFragmentByTag("collectAllFragment");
            collectCourseFragment = (CollectCourseFragment) fm.findFragmentByTag("collectCourseFragment");
            collectCommunityFragment = (CollectCommunityFragment) fm.findFragmentByTag("collectCommunityFragment");
            FragmentTransaction ft = fm.beginTransaction();
            if (collectAllFragment != null) ft.hide(collectAllFragment);
            if (collectCourseFragment != null) ft.hide(collectCourseFragment);
            if (collectCommunityFragment != null) ft.hide(collectCommunityFragment);
            ft.commitAllowingStateLoss();
        }
        // initView runs after the restored fields are set, so checking buttonAll shows the
        // restored fragment instead of adding a second one under the same tag.
        initView();
    }

    private void initView() {
        ll_slider = (LinearLayout) findViewById(R.id.ll_slider);
        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);

        // The listener must be set before the check call below, or the first tab would never be
        // shown.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                selectFragment(checkedId);
            }
        });

        findViewById(R.id.backImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewMyCollectActivity.this.onBackPressed();
            }
        });

        // Checking a button fires the listener, so the first tab is shown through selectFragment
        // like any later switch.
        radioGroup.check(R.id.buttonAll);
    }

    private void selectFragment(int checkedId) {
        // Hiding the old tab and showing or adding the new one share this transaction, so both
        // take effect in one commit.
        FragmentTransaction ft = fm.beginTransaction();
        // Example: going from all to course, flag is buttonAll, the tag is collectAllFragment, and
        // that fragment is hidden before the course fragment is added or shown.
        Fragment f = fm.findFragmentByTag(getFragmentName(flag));
        if (f != null) ft.hide(f);

        // An id outside the three buttons matches no case, so the transaction is never committed
        // and flag keeps its old value.
        switch (checkedId) {
            case R.id.buttonAll:
                setSliderPosition(0);
                if (collectAllFragment == null) {
                    collectAllFragment = new CollectAllFragment();
                    // The tag must match getFragmentName and the restore lookup in onCreate, or
                    // the fragment could not be found to hide it later.
                    ft.add(R.id.collect_content, collectAllFragment, "collectAllFragment");
                } else {
                    ft.show(collectAllFragment);
                }
                ft.commitAllowingStateLoss();
                // flag records this tab so the next selection hides it.
                flag = R.id.buttonAll;
                break;
            case R.id.buttonCourse:
                setSliderPosition(1);
                if (collectCourseFragment == null) {
                    collectCourseFragment = new CollectCourseFragment();
                    ft.add(R.id.collect_content, collectCourseFragment, "collectCourseFragment");
                } else {
                    ft.show(collectCourseFragment);
                }
                ft.commitAllowingStateLoss();
                flag = R.id.buttonCourse;
                break;
            case R.id.buttonCommunity:
                setSliderPosition(2);
                if (collectCommunityFragment == null) {
                    collectCommunityFragment = new CollectCommunityFragment();
                    ft.add(R.id.collect_content, collectCommunityFragment, "collectCommunityFragment");
                } else {
                    ft.show(collectCommunityFragment);
                }
                ft.commitAllowingStateLoss();
                flag = R.id.buttonCommunity;
                break;
        }
    }

    /**
     * Returns null for any id other than the three buttons, including the starting flag of 0.
     */
    public String getFragmentName(int id) {
        String name = null;
        switch (id) {
            case R.id.buttonAll:
                name = "collectAllFragment";
                break;
            case R.id.buttonCourse:
                name = "collectCourseFragment";
                break;
            case R.id.buttonCommunity:
                name = "collectCommunityFragment";
                break;
        }
        return name;
    }

    /**
     * Hides every slider child and then shows the one at the given index; selectFragment passes 0,
     * 1 or 2, so ll_slider needs at least three children.
     */
    private void setSliderPosition(int position) {
        for (int i = 0; i < ll_slider.getChildCount(); i++) {
            ll_slider.getChildAt(i).setVisibility(View.INVISIBLE);
        }
        ll_slider.getChildAt(position).setVisibility(View.VISIBLE);
    }

    /**
     * Type 0 is all, 1 is course and 2 is community. A tab that was never opened has a null
     * fragment and is skipped, and any other type does nothing.
     */
    public void deleteCollect(int type, String id) {
        switch (type) {
            case 0:
                if (collectAllFragment != null) collectAllFragment.itemDeletetById(id);
                break;
            case 1:
                if (collectCourseFragment != null) collectCourseFragment.itemDeletetById(id);
                break;
            case 2:
                if (collectCommunityFragment != null) collectCommunityFragment.itemDeletetById(id);
                break;
        }
    }
}
