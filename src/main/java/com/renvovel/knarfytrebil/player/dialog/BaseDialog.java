/*
 * Base for fragment dialogs whose subclass supplies a layout id and binds its own views. onCreate
 * reads setUpLayoutId, onCreateView inflates that layout into a borderless transparent window and
 * passes a ViewHolder to convertView, and onStart applies the size, gravity, dim, animation and
 * cancel settings. The chained setters only store values, which take effect at the next onStart,
 * so they are normally called before show.
 */
package com.renvovel.knarfytrebil.player.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.FloatRange;
import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.renvovel.knarfytrebil.player.util.ViewUtils;

public abstract class BaseDialog extends DialogFragment {

    /**
     * 设置布局文件ID
     */
    public abstract int setUpLayoutId();

    @LayoutRes
    protected int mLayoutResId;

    /**
     * 设置Dialog宽度
     */
    private int mWidth;
    /**
     * 设置Dialog高度
     */
    private int mHeight;
    /**
     * 设置Dialog背景透明度
     */
    private float mDimAmount = 0.5f;
    /**
     * 底部是否弹出Dialog
     */
    private boolean mShowBottomEnable;
    /**
     * 左右边距
     */
    private int mMargin = 0;
    /**
     * 进入dialog和退出dialog的动画效果
     */
    private int mAnimStyle = 0;

    /**
     * 点击空白处dialog退出
     */
    private boolean mOutCancel = true;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here because onCreate runs before onCreateView, which inflates this id.
        mLayoutResId = setUpLayoutId();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);//设置无标题
        //设置透明背景
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        //从布局文件获取视图
        View view = inflater.inflate(mLayoutResId, container, false);
        //进行相关View操作的回调
        convertView(ViewHolder.create(view), this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so values set between shows apply the next time the dialog appears.
        initParams();
    }

    private void initParams() {
        Window window = getDialog().getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            /**
             * 设置背景透明度
             */
            params.dimAmount = mDimAmount;
            /**
             * 是否在底部显示
             */
            if (mShowBottomEnable) {
                params.gravity = Gravity.BOTTOM;
            }
            /**
             * 设置Dialog宽度
             */
            if (mWidth == 0) {
                // A width of zero means none was set. The width is then 80% of the screen minus
                // the margin on both sides; for example, a 1080 screen with margin 20 gives 864 -
                // 40 = 824.
                params.width = (int) (ViewUtils.getScreenWidth() * 0.8) - mMargin * 2;
            } else {
                params.width = mWidth;
            }
            /**
             * 设置Dialog高度
             */
            if (mHeight == 0) {
                // A height of zero makes the window wrap its content.
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                params.height = mHeight;
            }
            /**
             * 设置动画
             */
            if (mAnimStyle != 0) {
                window.setWindowAnimations(mAnimStyle);
            }
            window.setAttributes(params);
        }
        // Also governs the back key, because DialogFragment's cancelable flag applies to the whole
        // dialog.
        setCancelable(mOutCancel);
    }


    /**
     * 设置背景透明度
     */
    public BaseDialog setDimAmout(@FloatRange(from = 0.0F, to = 1.0F) float dimAmount) {
        this.mDimAmount = dimAmount;
        return this;
    }

    /**
     * 是否显示在底部
     */
    public BaseDialog setShowBottom(boolean showBottomEnable) {
        this.mShowBottomEnable = showBottomEnable;
        return this;
    }

    /**
     * 设置宽高
     */
    public BaseDialog setSize(int width, int height) {
        this.mWidth = width;
        this.mHeight = height;
        return this;
    }

    /**
     * 设置左右边距
     */
    public BaseDialog setMargin(int margin) {
        this.mMargin = margin;
        return this;
    }

    /**
     * 设置显示动画
     */
    public BaseDialog setAnimStyle(@StyleRes int styleId) {
        this.mAnimStyle = styleId;
        return this;
    }

    /**
     * 设置是否点击空白处退出
     */
    public BaseDialog setOutCancel(boolean outCancel) {
        this.mOutCancel = outCancel;
        return this;
    }

    public BaseDialog show(FragmentManager fm) {
        // The tag is the current time in milliseconds, so each call adds a new fragment, and
        // nothing here prevents a second copy from showing.
        super.show(fm, String.valueOf(System.currentTimeMillis()));
        return this;
    }

    /**
     * 绑定和设置相关数据
     * 交给子类实现
     */
    public abstract void convertView(ViewHolder holder, BaseDialog dialog);
}
