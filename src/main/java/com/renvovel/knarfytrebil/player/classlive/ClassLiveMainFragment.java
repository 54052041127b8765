/*
 * Shows the course home as tabs: it requests the tag list, puts a tag 0 for all courses in front,
 * and copies the result into list_Title, the list ClassLivePagerAdapter reads. A single
 * notifyDataSetChanged then rebuilds both the tabs and the pages. A wait dialog covers the
 * request, and a list that is still empty afterwards swaps in a network-error view whose click
 * retries. The menu button forwards to the host activity's NewCollegeCallBack.
 */
package com.renvovel.knarfytrebil.player.classlive;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.ErrorViewFragment;
import com.renvovel.knarfytrebil.player.college.CollegeMainFragment;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.module.classlive.ClassTagInfo;
import com.renvovel.knarfytrebil.player.module.classlive.ClassTagModule;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.renvovel.knarfytrebil.player.util.imageload.ImageLoaderUtil;

import java.util.ArrayList;
import java.util.List;

public class ClassLiveMainFragment extends ErrorViewFragment {
    private ImageButton menuImageButton;
    /**
     * Shared by reference with the pager adapter, so it is only cleared and refilled, never
     * reassigned.
     */
    private ArrayList<ClassTagInfo> list_Title = new ArrayList<>();
    private ViewPager class_live_viewpager ;
    private ClassLivePagerAdapter classLivePagerAdapter;
    private CustomWaitDialog customWaitDialog;
    private CollegeMainFragment.NewCollegeCallBack callBack;
    private View rootView;
    private ImageView ivMesagePrompt;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Set before calling super so the value is in place while the base onCreate runs.
        pageName = "课堂首页";
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_class_live_main,null);
        initView(rootView);
        initData();
        ImageLoaderUtil.getInstance().loadCircleImage(FileUtils.getHeadUrl(), menuImageButton,R.mipmap.head_portrait);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreateView, so the dialog exists when initData shows it; the host
        // must implement NewCollegeCallBack or this cast throws ClassCastException.
        customWaitDialog = new CustomWaitDialog(context);
        callBack = (CollegeMainFragment.NewCollegeCallBack) context;
    }

    private void initView(View view) {
        menuImageButton = view.findViewById(R.id.menuImageButton);
        menuImageButton.setOnClickListener(v -> {
                callBack.menuToggle();
        });

        class_live_viewpager = view.findViewById(R.id.class_live_viewpager);
        ivMesagePrompt = view.findViewById(R.id.ivMesagePrompt);

        TabLayout tabLayout = view.findViewById(R.id.tab_layout);

        classLivePagerAdapter = new ClassLivePagerAdapter(getChildFragmentManager(),list_Title);
        class_live_viewpager.setAdapter(classLivePagerAdapter);
        // The tabs take their labels from the adapter's getPageTitle and are rebuilt when its data
        // changes.
        tabLayout.setupWithViewPager(class_live_viewpager);
    }

    private void initData() {
        customWaitDialog.show();

        HttpUtil.http("https://api.example/misc/course/tag/list",null,new ResHandler<ClassTagModule>(){
            @Override
            public void success(ClassTagModule result) {
                if (result.isSuccess()) {
                    list_Title.clear();
                    List<ClassTagInfo> list = result.getData();
                    // The all-courses tag with id 0 is inserted into the response list itself, at
                    // the front, before the list replaces the contents of list_Title.
                    list.add(0, new ClassTagInfo(0,"全部"));
                    list_Title.addAll(list);
                    classLivePagerAdapter.notifyDataSetChanged();
                } else {
                    ViewUtils.showMiddleToast(result.getError().getMessage());
                }
            }

            @Override
            public void complete() {
                customWaitDialog.dismiss();
                // An empty list_Title here shows the error view over ll_page; its click re-runs
                // initData and restores the page view.
                if (list_Title.size() <= 0) {
                    showNetErrorView(rootView.findViewById(R.id.ll_page),null);
                    setErrorViewOnClickListener(v -> {
                        initData();
                        showReplacedView();
                    });
                }
            }
        });
    }

    /**
     * Does nothing until onCreateView has assigned the button.
     */
    public void setMenuHeadImage() {
        if (menuImageButton!=null) {
            ImageLoaderUtil.getInstance().loadCircleImage(FileUtils.getHeadUrl(), menuImageButton,R.mipmap.head_portrait);
        }
    }

    public void setMessagePrompt() {
        if (ivMesagePrompt != null) {
            // The unread dot shows only when the menu button is visible, a token exists and the
            // unread flag is exactly "1"; otherwise it is hidden.
            if (menuImageButton.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(FileUtils.getToken()) && "1".equals(FileUtils.getUnRead())) {
                ivMesagePrompt.setVisibility(View.VISIBLE);
            } else {
                ivMesagePrompt.setVisibility(View.GONE);
            }
        }
    }
}
