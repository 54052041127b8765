/*
 * Feeds the tag tabs with one ClassroomListFragment per ClassTagInfo, created on demand from its
 * tag id and cached by position in a SparseArray. It keeps the caller's list, so the count and
 * titles follow that list's changes.
 */
package com.renvovel.knarfytrebil.player.classlive;

import android.util.SparseArray;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.renvovel.knarfytrebil.player.module.classlive.ClassTagInfo;

import java.util.List;

public class ClassLivePagerAdapter extends FragmentPagerAdapter {

    private SparseArray<Fragment> fragmentList;
    private List<ClassTagInfo> list_Title;

    public ClassLivePagerAdapter(FragmentManager fm, List<ClassTagInfo> list_Title) {
        // With this behavior only the current page's fragment reaches the resumed state.
        super(fm,FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.list_Title = list_Title;
        fragmentList = new SparseArray<>(list_Title.size());
    }

    @Override
    public Fragment getItem(int position) {
        // The cached fragment for this position is returned, and one is created only on the first
        // request.
        Fragment fragment = fragmentList.get(position);
        if (fragment == null) {
            fragment = ClassroomListFragment.newInstance(list_Title.get(position).getTagId());
            fragmentList.append(position,fragment);
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return list_Title.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return list_Title.get(position).getTagName();
    }
}
