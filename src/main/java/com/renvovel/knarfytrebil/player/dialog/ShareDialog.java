/*
 * Presents a full-width share sheet at the bottom of the screen, listing six share targets in a
 * grid. Each target has an icon and a name. Grid items slide in one after another with an
 * overshoot animation. Tapping an item passes its displayed name to the hosting activity, which
 * must implement ShareDialogOnClickListener. The cancel view closes the dialog.
 */
package com.renvovel.knarfytrebil.player.dialog;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.OvershootInterpolator;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.util.ViewUtils;

public class ShareDialog extends DialogFragment{

    private GridView gridView;
    /**
     * Parallel to name: entry i here is the icon for name[i]. Both arrays must keep the same
     * length, because getCount uses name.length while getView indexes image.
     */
    private int[] image = { R.drawable.share_qq,
            R.drawable.share_qqkongjian,
            R.drawable.share_weixin,
            R.drawable.share_pengyouquan,
            R.drawable.share_shoucang,
            R.drawable.share_weibo, };
    private String[] name = { "QQ好友", "QQ空间", "微信好友", "微信朋友圈", "微信收藏", "新浪微博" };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        View view = inflater.inflate(R.layout.share_dialog,null);
        this.gridView = view.findViewById(R.id.share_gridView);
        //为GridView设置LayoutAnimationController：
        this.gridView.setLayoutAnimation(geGridLayoutAnimationController());
        //为GridView添加适配器
        this.gridView.setAdapter(new MyAdapter());
        //为GridView设置监听器
        this.gridView.setOnItemClickListener((parent, view1, position, id) -> ((ShareDialogOnClickListener)getActivity()).GridViewOnItemClickListener(ShareDialog.this.name[position]));
        view.findViewById(R.id.share_cancel).setOnClickListener(v-> dismiss());
        return view;
    }

    @Override
    public void onResume() {
        // Full screen width, anchored to the bottom; the style supplies the window's enter and
        // exit animations.
        getDialog().getWindow().setLayout(ViewUtils.getScreenWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
        getDialog().getWindow().setWindowAnimations(R.style.ShareDialogStyle);
        super.onResume();
    }

    private LayoutAnimationController geGridLayoutAnimationController() {
        Animation anim = AnimationUtils.loadAnimation(getActivity(),R.anim.slide_in_from_bottom);
        // A tension of 1.7 makes each item move past its final position and settle back.
        anim.setInterpolator(new OvershootInterpolator(1.7f));
        anim.setDuration(500);
        LayoutAnimationController controller = new LayoutAnimationController(anim);
        // The delay is a fraction of the 500 ms duration, so each later grid child starts 0.15 ×
        // 500 = 75 ms after the one before. The sixth item, at index 5, begins at 375 ms.
        controller.setDelay(0.15f);
        return controller;
    }

    // 定义适配器跟view。
    class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return name.length;
        }

        @Override
        public Object getItem(int position) {
            return name[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new item view is inflated on every call and convertView is ignored.
            View view = getActivity().getLayoutInflater().inflate(R.layout.share_item, null);

            TextView text = view.findViewById(R.id.textView1);
            ImageView imageView = view.findViewById(R.id.imageView1);
            text.setText(name[position]);
            imageView.setImageResource(image[position]);
            return view;
        }
    }

    public interface ShareDialogOnClickListener{
        /**
         * Receives the entry of name that was tapped, for example the first entry for position 0.
         */
        void GridViewOnItemClickListener(String title);
    }
}
