package com.renvovel.knarfytrebil.player.community;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.college.CollegeMainFragment;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.imageload.ImageLoaderUtil;

/**
 * Holds four tab pages in the child fragment manager. Each page is created the first time its tab
 * is selected and then switched by hide/show, so at most one instance of each exists.
 */
public class CommunityMainFragment extends Fragment implements View.OnClickListener {

    private View layout;
    private CommunityAllFragment communityAllFragment;
    private CommunityAwesomeFragment communityAwesomeFragment;
    private CommunityDeclareFragment communityDeclareFragment;
    private CommunityTopicFragment communityTopicFragment;
    private FragmentManager fm;
    private TabLayout mTabLayout;
    private CollegeMainFragment.NewCollegeCallBack callBack;
    private ImageButton menuImageButton;
    private ImageView ivMesagePrompt;


    /**
     * Types 1 to 3 drop the matching cached page, so the next selection of that tab builds it
     * fresh and reloads. Every known type then returns to tab 0 and refreshes it. Other types do
     * nothing.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if ("com.gracepay.addchoice".equals(intent.getAction())) {
                FragmentTransaction transaction = fm.beginTransaction();
                int type = intent.getIntExtra("type", 0);
                switch (type) {
                    case 1:
                        if (communityAwesomeFragment != null) {
                            transaction.remove(communityAwesomeFragment);
                            communityAwesomeFragment = null;
                            // The transaction is only committed when a page exists to remove.
                            // Otherwise it is dropped with nothing in it.
                            transaction.commitAllowingStateLoss();
                        }
                        // If tab 0 is already selected, TabLayout reports a reselection, which the
                        // listener ignores. The explicit setRefresh below is what reloads the
                        // page.
                        mTabLayout.getTabAt(0).select();
                        // communityAllFragment is created in getLayoutView, so it is non-null
                        // whenever this receiver is registered.
                        communityAllFragment.setRefresh();
                        break;
                    case 2:
                        if (communityDeclareFragment != null) {
                            transaction.remove(communityDeclareFragment);
                            communityDeclareFragment = null;
                            transaction.commitAllowingStateLoss();
                        }
                        mTabLayout.getTabAt(0).select();
                        communityAllFragment.setRefresh();
                        break;

                    case 3:
                        if (communityTopicFragment != null) {
                            transaction.remove(communityTopicFragment);
                            communityTopicFragment = null;
                            transaction.commitAllowingStateLoss();
                        }
                        mTabLayout.getTabAt(0).select();
                        communityAllFragment.setRefresh();
                        break;

                    default:
                        break;
                }
            }
        }
    };

    /**
     * Drops every cached page except "all", each in its own transaction, and then refreshes "all"
     * the same way as above.
     */
    private BroadcastReceiver receiverRefresh = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (communityAwesomeFragment != null) {
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.remove(communityAwesomeFragment);
                communityAwesomeFragment = null;
                transaction.commitAllowingStateLoss();
            }

            if (communityDeclareFragment != null) {
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.remove(communityDeclareFragment);
                communityDeclareFragment = null;
                transaction.commitAllowingStateLoss();
            }

            if (communityTopicFragment != null) {
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.remove(communityTopicFragment);
                communityTopicFragment = null;
                transaction.commitAllowingStateLoss();
            }

            mTabLayout.getTabAt(0).select();
            communityAllFragment.setRefresh();
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.fragment_community_main, container, false);
        // Pages live in the child manager, so fm.getFragments() in the tab listener only sees
        // these pages.
        fm = getChildFragmentManager();
        getLayoutView();
        // Both receivers are registered on the activity and must be unregistered in onDestroy.
        getActivity().registerReceiver(receiver, new IntentFilter("com.gracepay.addchoice"));
        getActivity().registerReceiver(receiverRefresh, new IntentFilter("com.renvovel.action.refresh_my_main"));
        ImageLoaderUtil.getInstance().loadCircleImage(FileUtils.getHeadUrl(), menuImageButton, R.mipmap.head_portrait);
        return layout;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        callBack = (CollegeMainFragment.NewCollegeCallBack) activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        setMessagePrompt();
    }

    /**
     * The unread dot shows only when the menu button is visible, a token exists and the unread
     * flag is exactly "1". Every other case hides it.
     */
    public void setMessagePrompt() {
        if (menuImageButton != null) {
            if (menuImageButton.getVisibility() == View.VISIBLE) {
                if (!TextUtils.isEmpty(FileUtils.getToken())) {
                    if ("1".equals(FileUtils.getUnRead())) {
                        ivMesagePrompt.setVisibility(View.VISIBLE);
                    } else {
                        ivMesagePrompt.setVisibility(View.GONE);
                    }
                } else {
                    ivMesagePrompt.setVisibility(View.GONE);
                }
            } else {
                ivMesagePrompt.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(receiver);
        getActivity().unregisterReceiver(receiverRefresh);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.menuImageButton:
                callBack.menuToggle();
                break;
            // Writing a post needs a token. Without one, the login dialog is shown instead.
            case R.id.ll_write:
                if (TextUtils.isEmpty(FileUtils.getToken())) {
                    callBack.showLoginDialog();
                } else {
                    startActivity(new Intent(getActivity(), AddChoiceActivity.class));// 添加

                }
                break;
        }
    }

    private void getLayoutView() {
        layout.findViewById(R.id.ll_write).setOnClickListener(this);
        menuImageButton = (ImageButton) layout.findViewById(R.id.menuImageButton);
        ivMesagePrompt = (ImageView) layout.findViewById(R.id.ivMesagePrompt);
        menuImageButton.setOnClickListener(this);
        mTabLayout = (TabLayout) layout.findViewById(R.id.tab_layout);
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                FragmentTransaction transaction = fm.beginTransaction();
                // Every visible page is hidden first, so exactly one page ends up visible after
                // the add or show below.
                for (Fragment fragment : fm.getFragments()) {
                    if (fragment != null && fragment.isVisible()) {
                        transaction.hide(fragment);
                    }
                }

                switch (tab.getPosition()) {
                    case 0:
                        if (communityAllFragment == null) {
                            communityAllFragment = new CommunityAllFragment();
                            transaction.add(R.id.community_content, communityAllFragment);
                        } else {
                            transaction.show(communityAllFragment);
                        }
                        break;
                    case 1:

                        if (communityAwesomeFragment == null) {
                            communityAwesomeFragment = new CommunityAwesomeFragment();
                            transaction.add(R.id.community_content, communityAwesomeFragment);
                        } else {
                            transaction.show(communityAwesomeFragment);
                        }
                        break;
                    case 2:

                        if (communityDeclareFragment == null) {
                            communityDeclareFragment = new CommunityDeclareFragment();
                            transaction.add(R.id.community_content, communityDeclareFragment);
                        } else {
                            transaction.show(communityDeclareFragment);
                        }
                        break;
                    case 3:
                        if (communityTopicFragment == null) {
                            communityTopicFragment = new CommunityTopicFragment();
                            transaction.add(R.id.community_content, communityTopicFragment);
                        } else {
                            transaction.show(communityTopicFragment);
                        }
                        break;
                    default:
                        break;
                }
                // A state-loss commit still runs after the host has saved its state, but that
                // change will not be in the restored state.
                transaction.commitAllowingStateLoss();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Adding the listener does not report the tab that is already selected, so the first page
        // is added here directly.
        FragmentTransaction transaction = fm.beginTransaction();
        if (communityAllFragment == null) {
            communityAllFragment = new CommunityAllFragment();
            transaction.add(R.id.community_content, communityAllFragment);
        } else {
            transaction.show(communityAllFragment);
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * Reloads the avatar after it changes. Before onCreateView runs, there is no button yet and
     * nothing happens.
     */
    public void setMenuHeadImage() {
        if (menuImageButton != null) {
            ImageLoaderUtil.getInstance().loadCircleImage(FileUtils.getHeadUrl(), menuImageButton, R.mipmap.head_portrait);

        }
    }
}
