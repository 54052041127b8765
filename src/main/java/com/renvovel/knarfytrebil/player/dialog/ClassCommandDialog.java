/*
 * Popup that fetches a course brief by id and then shows the course title, nickname, image and an
 * action button. showDialog requests the brief and, if the host can still commit fragments, stores
 * it and calls show. show either adds the dialog or, when it is already added, refills the
 * existing views from the new brief. The action button opens the live class page or the course
 * details depending on course status, or opens the login screen when there is no token. The dialog
 * is not cancelable, so only the close view or a completed action dismisses it.
 */
package com.renvovel.knarfytrebil.player.dialog;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.classlive.ClassDetailActivity;
import com.renvovel.knarfytrebil.player.classlive.ClassIMActivity;
import com.renvovel.knarfytrebil.player.login.LoginActivity;
import com.renvovel.knarfytrebil.player.module.classlive.CourseBriefModel;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.renvovel.knarfytrebil.player.util.imageload.ImageLoaderUtil;

import java.util.HashMap;

public class ClassCommandDialog extends DialogFragment implements View.OnClickListener {
    private ImageView courseImage;
    private TextView tv_title;
    private TextView tv_name;
    private TextView showDetail;
    /**
     * Set only by showDialog, just before show. onCreateView and onClick both read it.
     */
    private CourseBriefModel.CourseBriefInfo courseBriefInfo;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Rebuilt by the system (the device turned) without its brief: nothing to show, so it closes.
        if (courseBriefInfo == null) {
            dismissAllowingStateLoss();
            return null;
        }
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);//设置无标题
        //设置透明背景
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        //从布局文件获取视图
        View view = inflater.inflate(R.layout.layout_class_pop, null);
        tv_title = view.findViewById(R.id.title);
        tv_name = view.findViewById(R.id.name);
        courseImage = view.findViewById(R.id.image);
        view.findViewById(R.id.close).setOnClickListener(this);
        showDetail = view.findViewById(R.id.showDetail);
        showDetail.setOnClickListener(this);
        tv_name.setText(courseBriefInfo.getNickname());
        tv_title.setText(courseBriefInfo.getCourseTitle());
        // Status 1 makes the button open ClassIMActivity; any other status opens
        // ClassDetailActivity. onClick applies the same test.
        if (courseBriefInfo.getCourseStatus() == 1) {
            showDetail.setText("立即上课");
        } else {
            showDetail.setText("查看详情");
        }
        ImageLoaderUtil.getInstance().loadImage(courseBriefInfo.getCourseImg(), courseImage);
        // Disables dismissal by back key or outside touch, leaving the close view as the way out.
        setCancelable(false);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                dismiss();
                break;
            case R.id.showDetail:
                // Without a token the login screen opens and the dialog stays open, so the user
                // can tap again after logging in.
                if (!TextUtils.isEmpty(FileUtils.getToken())) {
                    FragmentActivity activity = getActivity();
                    if (courseBriefInfo.getCourseStatus() != 1) {
                        Intent intent = new Intent(activity, ClassDetailActivity.class);
                        intent.putExtra("courseId", courseBriefInfo.getCourseId());
                        startActivity(intent);
                        // If the host is already this course's page, it is finished after the new
                        // one starts, so two copies are not left behind; pages for other courses
                        // stay open.
                        if (activity instanceof ClassDetailActivity) {
                            if (((ClassDetailActivity) activity).getCourseId() == courseBriefInfo.getCourseId()) {//当前页面就是该课程详情页时将其关闭
                                activity.finish();
                            }
                        }
                    } else {
                        Intent intent = new Intent(activity, ClassIMActivity.class);
                        intent.putExtra("courseId", courseBriefInfo.getCourseId());
                        intent.putExtra("title", courseBriefInfo.getCourseTitle());
                        startActivity(intent);
                        if (activity instanceof ClassIMActivity) {
                            if (((ClassIMActivity) activity).getCourseId() == courseBriefInfo.getCourseId()) {
                                activity.finish();
                            }
                        }
                    }
                    // The popup closes only after a target page has been started.
                    dismiss();
                } else {
                    startActivity(new Intent(getContext(), LoginActivity.class));
                }
                break;
            default:
                break;
        }
    }

    public void showDialog(FragmentManager fragmentManager , String courseId) {
        HashMap params = new HashMap<>();
        params.put("courseId", courseId);
        // The brief is requested from a fixed base URL plus a path, with courseId as the only
        // parameter.
        HttpUtil.http(String.format("%scourse/user/brief", "https://api.player.example/misc/"), params, new ResHandler<CourseBriefModel>() {
            @Override
            public void success(CourseBriefModel response) {
                // A brief that comes back after the screen was left is not shown.
                if (fragmentManager.isStateSaved()) {
                    // isStateSaved is true once the host has saved its state; at that point the
                    // commit inside show would throw.
                    return;
                }
                if (response.isSuccess()) {
                    courseBriefInfo = response.getData();
                    show(fragmentManager,null);
                }else if (response.getError()!=null){
                    // An unsuccessful reply that has no error object shows nothing.
                    ViewUtils.showMiddleToast(response.getError().getMessage());
                }
            }
        });
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // A second brief that arrives while the popup is open updates its views in place, because
        // adding a fragment that is already added throws.
        if (isAdded()) {
            tv_name.setText(courseBriefInfo.getNickname());
            tv_title.setText(courseBriefInfo.getCourseTitle());
            if (courseBriefInfo.getCourseStatus() == 1) {
                showDetail.setText("立即上课");
            } else {
                showDetail.setText("查看详情");
            }
            ImageLoaderUtil.getInstance().loadImage(courseBriefInfo.getCourseImg(), courseImage);
        } else {
            super.show(manager, tag);
        }
    }
}
