/*
 * Base fragment that gives each subclass a TAG from its simple class name and a pageName that
 * starts out equal to it.
 */
package com.renvovel.knarfytrebil.player.base;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {
    /**
     * 标志
     */
    public String TAG = this.getClass().getSimpleName();
    /**
     * 页面名称
     */
    public String pageName = TAG;
}
