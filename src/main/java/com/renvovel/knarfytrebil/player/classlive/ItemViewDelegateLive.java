/*
 * Binds course list rows: title, description, counselor name and avatar, cover image, start time,
 * and a status-dependent choice among the status label, viewer count and reminder button. Tapping
 * the reminder button shows the delegate's wait dialog and sends the toggled isRemind value for
 * the course through HttpUtil. A successful response stores the server's result in the item and
 * redraws the button with setRemind; the complete callback dismisses the dialog.
 */
package com.renvovel.knarfytrebil.player.classlive;

import android.app.Activity;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.adapter.ItemViewDelegate;
import com.renvovel.knarfytrebil.player.base.adapter.ViewHolder;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.module.classlive.ClassLiveItemInfo;
import com.renvovel.knarfytrebil.player.module.my.AttentCounselorModel;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItemViewDelegateLive implements ItemViewDelegate<ClassLiveItemInfo> {

    /**
     * One wait dialog per delegate, shared by the reminder requests of every row.
     */
    CustomWaitDialog customWaitDialog = null;

    public ItemViewDelegateLive(Activity activity) {
        //自定义对话框
        if (customWaitDialog == null) {
            customWaitDialog = new CustomWaitDialog(activity);
        }
    }

    @Override
    public int getItemViewLayoutId() {
        return R.layout.item_personality;
    }

    @Override
    public boolean isForViewType(ClassLiveItemInfo item, int position) {
        // Accepts every item.
        return true;
    }

    @Override
    public void convert(final ViewHolder holder, final ClassLiveItemInfo classLiveItemInfo, int position, List<Object> list) {

        //课程信息
        holder.setText(R.id.tv_title, classLiveItemInfo.getTitle().trim());
        holder.setText(R.id.tv_description, classLiveItemInfo.getDescription());
        //咨询师名字
        holder.setText(R.id.consultant_name, classLiveItemInfo.getNickname());
        //圆形头像
        holder.displayImageCircle(R.id.consultant_image, classLiveItemInfo.getAvatar(), R.mipmap.head_default_round);

        //处理观看人数
        String viewNum = "";
        // Counts of 1000 or more are shown in thousands with one decimal, e.g. 1234 becomes " 1.2
        // k"; smaller counts stay whole, e.g. " 987". The decimal separator follows the default
        // locale.
        if (classLiveItemInfo.getViewNum() >= 1000) {
            viewNum = String.format(" %.1f k", classLiveItemInfo.getViewNum() / 1000f);
        } else {
            viewNum = String.format(" %d", classLiveItemInfo.getViewNum());
        }
        holder.displayImageCorner(R.id.img, classLiveItemInfo.getImg(), R.mipmap.item_commuty_default, ViewUtils.Dp2Px(5));

        // liveTime holds seconds, while DateFormat.format expects milliseconds.
        holder.setText(R.id.tv_liveTime, String.valueOf(DateFormat.format("yyyy年MM月dd日  HH:mm", classLiveItemInfo.getLiveTime() * 1000l)));
        //处理上课状态
        switch (classLiveItemInfo.getStatus()) {
            case 0: {
                holder.setVisibility(R.id.tv_status, View.VISIBLE);
                holder.setVisibility(R.id.tv_viewNum, View.GONE);
                holder.setVisibility(R.id.tv_remind, View.VISIBLE);
                holder.setText(R.id.tv_status, "未开始");
                break;
            }
            case 1: {
                holder.setVisibility(R.id.tv_status, View.VISIBLE);
                holder.setVisibility(R.id.tv_viewNum, View.VISIBLE);
                holder.setVisibility(R.id.tv_remind, View.GONE);
                holder.setText(R.id.tv_status, "上课中");
                holder.setText(R.id.tv_viewNum, viewNum);
                break;
            }
            case 2: {
                holder.setVisibility(R.id.tv_status, View.GONE);
                holder.setVisibility(R.id.tv_viewNum, View.VISIBLE);
                holder.setVisibility(R.id.tv_remind, View.GONE);
                holder.setText(R.id.tv_viewNum, viewNum);
                break;
            }
            default: {
                holder.setVisibility(R.id.tv_status, View.GONE);
                holder.setVisibility(R.id.tv_viewNum, View.GONE);
                holder.setVisibility(R.id.tv_remind, View.GONE);
                break;
            }
        }

        // Only 1 means a reminder is set; any other value counts as not set.
        boolean isRemind = classLiveItemInfo.getIsRemind() == 1;
        setRemind(holder, isRemind);
        holder.getView(R.id.tv_remind).setOnClickListener(v -> {
            //等待对话框
            customWaitDialog.show();
            //设置参数
            Map<String, String> params = new HashMap<>();
            params.put("courseId", String.valueOf(classLiveItemInfo.getCourseId()));
            // Requests the opposite state: 1 becomes 0, and any other value becomes 1.
            params.put("isRemind", String.valueOf(classLiveItemInfo.getIsRemind() == 1 ? 0 : 1));

            HttpUtil.http(String.format("%scourse/remind?token=%s", "https://api.example/misc/", FileUtils.getToken()), params, new ResHandler<AttentCounselorModel>() {
                @Override
                public void success(AttentCounselorModel data) {
                    super.success(data);
                    if (data.isSuccess()) {
                        // Stores the server's returned result instead of the requested value, so
                        // the item and the button follow what the server reports.
                        classLiveItemInfo.setIsRemind(data.getData().getResult());
                        setRemind(holder, data.getData().getResult() == 1);
                    } else {
                        // On a failed response the item and button stay unchanged and only the
                        // error message is shown.
                        ViewUtils.showMiddleToast(data.getError().getMessage());
                    }
                }

                @Override
                public void complete() {
                    super.complete();
                    // The dismissal sits here and not in success, so a response with isSuccess
                    // false also closes the dialog.
                    customWaitDialog.dismiss();
                }
            });
        });
    }

    /**
     * 开课提醒
     */
    final void setRemind(ViewHolder holder, boolean isRemind) {
        // Label and background change together: a set reminder shows the cancel label on the grey
        // background, otherwise the reminder label on the button background.
        TextView tv = holder.getView(R.id.tv_remind);
        tv.setText(isRemind ? "取消提醒" : "开课提醒");
        if (isRemind) {
            tv.setBackground(ContextCompat.getDrawable(tv.getContext(), R.drawable.attent_grey));
        } else {
            tv.setBackground(ContextCompat.getDrawable(tv.getContext(), R.drawable.chat_btn_bg));
        }
    }

}
