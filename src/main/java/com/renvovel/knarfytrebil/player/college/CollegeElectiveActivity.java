/*
 * Lists elective courses in a grid and lets the user add new ones within a remaining quota before
 * saving. getData fetches the list and quota with the stored token, copies each course's is_select
 * into old_select as the saved baseline, counts current selections and installs a fresh adapter.
 * The grid checkboxes update is_select, the selected count and the remaining quota together, and
 * refuse additions once the quota reaches zero. save posts only courses that went from "0" to "1"
 * since the fetch, then broadcasts the same local change-major action as ChangeMajorH5Activity and
 * closes. Courses already saved are shown disabled, so they cannot be removed here.
 */
package com.renvovel.knarfytrebil.player.college;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.BaseActivity;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.module.HttpCommonModule;
import com.renvovel.knarfytrebil.player.module.colleage.CollegeElectiveInfo;
import com.renvovel.knarfytrebil.player.module.colleage.CollegeElectiveModule;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// 学院 -  选修课程
public class CollegeElectiveActivity extends BaseActivity {
    private GridView gridView;
    private TextView tvSelectNum, tvSurplusNum;
    private List<CollegeElectiveInfo> dataList;
    /**
     * selectNum counts the courses currently marked selected and feeds the header. surplusNum is
     * the remaining quota from the server; each new check lowers it and each uncheck restores it.
     */
    private int selectNum;
    private int surplusNum;
    private CustomWaitDialog dialog;

    /**
     * Title backgrounds cycle through these four images by position; for example, position 5 uses
     * index 1.
     */
    private int[] colorId = {R.mipmap.elective_yellow, R.mipmap.elective_red, R.mipmap.elective_blue, R.mipmap.elective_green};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_college_elective);
        gridView = findViewById(R.id.gridView);
        tvSelectNum = findViewById(R.id.tvSelectNum);
        tvSurplusNum = findViewById(R.id.tvSurplusNum);

        dialog = new CustomWaitDialog(this);

        // Shows a count of zero before data arrives; getData recomputes and redraws it.
        setTvSelectNum();
        getData();

        // 返回
        findViewById(R.id.backImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 保存
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so that the wait dialog does not outlive the activity while a request is
        // still pending.
        dialog.dismiss();
        super.onDestroy();
    }

    private void setTvSelectNum() {
        // Start index 4 skips the three-character label and its space, and end length-3 leaves the
        // last three characters uncoloured. For example, selectNum 12 gives a 10-character string,
        // so indices 4 to 7 cover "12" and the space after it.
        SpannableString spannableString = new SpannableString("已选择 " + selectNum + " 门课程");
        spannableString.setSpan(new ForegroundColorSpan(Color.argb(0xFF, 0xFF, 0x88, 0x00)), 4, spannableString.length() - 3, 0x21);
        tvSelectNum.setText(spannableString);
    }

    private void getData() {
        dialog.show();
        String url = "https://t-api.player-service.example/client2/v2/college/get-elective-list?access-token=" + FileUtils.getToken();
        // No query map is sent; the token travels in the URL.
        HashMap<String, String> map = null;
        HttpUtil.httpGet(url, map, new ResHandler<CollegeElectiveModule>() {

            @Override
            public void success(CollegeElectiveModule collegeElectiveModule) {
                if (collegeElectiveModule.getCode() == 0) {
                    // The count restarts from zero on each load so that it reflects only the
                    // fetched list.
                    selectNum = 0;
                    if (collegeElectiveModule != null && collegeElectiveModule.getData() != null) {
                        dataList = collegeElectiveModule.getData().getList();
                        surplusNum = collegeElectiveModule.getData().getNumber();
                        if (dataList != null) {
                            for (int i = 0; i < dataList.size(); i++) {
                                // old_select records the server state, so save can detect new
                                // picks and the adapter can lock courses that are already saved.
                                dataList.get(i).setOld_select(dataList.get(i).getIs_select());
                                if ("1".equals(dataList.get(i).getIs_select())) {
                                    selectNum++;
                                }
                            }
                        }

                        // The quota text switches to a different message when nothing remains to
                        // choose.
                        if (surplusNum > 0) {
                            String s = "你还可以选择" + surplusNum + "门选修课，今后每当有1门选修课修满5学分，可增选一门课程。";
                            tvSurplusNum.setText(s);
                        } else {
                            tvSurplusNum.setText("您需再有一门课程修满5学分才可增选课程。");
                        }

                        setTvSelectNum();

                        // A new adapter for each load makes the grid rebuild from the fresh
                        // dataList.
                        gridView.setAdapter(new MyGridViewAdapter());
                    }
                }else {
                    // Non-zero codes show the server message and leave the grid as it was.
                    ViewUtils.showMiddleToast(collegeElectiveModule.getMsg());
                }
            }

            @Override
            public void complete() {
                dialog.dismiss();
            }
        });
    }

    private void save() {
        List<String> list = new ArrayList<>();
        if (dataList != null) {
            for (CollegeElectiveInfo info : dataList) {
                // Only additions are sent; courses unchecked after loading, or saved before, are
                // skipped.
                if ("0".equals(info.getOld_select()) && "1".equals(info.getIs_select()))
                    list.add(info.getElective_id());
            }
        }
        // With nothing new selected, the screen closes without a request.
        if(list.size() == 0){
            finish();
            return;
        }
        HashMap<String, String> emptyMap = new HashMap<>();
        // Ids are keyed as indexed array parameters; for example, two picks become elective_id[0]
        // and elective_id[1].
        for (int i = 0; i < list.size(); i++) {
            String s = "elective_id[" + i + "]";
            emptyMap.put(s, list.get(i));
        }


        String url = "https://t-api.player-service.example/client2/v2/college/choose-elective?access-token=" + FileUtils.getToken();

        HttpUtil.httpPostArray(url, emptyMap, new ResHandler<HttpCommonModule>() {
            @Override
            public void success(HttpCommonModule httpCommonModule) {
                // On failure the screen stays open and shows the server message, if there is one.
                if(httpCommonModule.getCode() == 0){
                    Toast.makeText(CollegeElectiveActivity.this,"保存成功",Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent("com.renvovel.college._CHANGE_MAJOR");
                    LocalBroadcastManager.getInstance(CollegeElectiveActivity.this).sendBroadcast(intent);
                    finish();
                }else {
                    if(!TextUtils.isEmpty(httpCommonModule.getMsg())) {
                        Toast.makeText(CollegeElectiveActivity.this, httpCommonModule.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    class MyGridViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reports zero items until a successful load assigns dataList.
            if (dataList != null)
                return dataList.size();
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final CollegeElectiveInfo collegeElectiveInfo = dataList.get(position);
            ViewHolder holder = null;
            View inflate;
            // Views are reused through a ViewHolder stored as the tag, so each branch below sets
            // every field it relies on, including enabled state and text.
            if (convertView == null) {
                holder = new ViewHolder();
                inflate = View.inflate(CollegeElectiveActivity.this, R.layout.item_college_elective_gridview, null);
                holder.tvTitle = inflate.findViewById(R.id.tvTitle);
                holder.tvGradeName = inflate.findViewById(R.id.tvGradeName);
                holder.tvGradeExplain = inflate.findViewById(R.id.tvGradeExplain);
                holder.rbAdd = inflate.findViewById(R.id.rbAdd);

                inflate.setTag(holder);
            } else {
                inflate = convertView;
                holder = (ViewHolder) inflate.getTag();
            }
            holder.tvTitle.setBackgroundResource(colorId[position % 4]);
            holder.tvGradeName.setText(collegeElectiveInfo.getElective_name());
            if (!TextUtils.isEmpty(collegeElectiveInfo.getElective_name())) {
                // The first character of the course name becomes the title badge; it is set only
                // when the name is non-empty.
                String s = collegeElectiveInfo.getElective_name().substring(0, 1);
                holder.tvTitle.setText(s);
            }
            holder.tvGradeExplain.setText(collegeElectiveInfo.getIntro());
            // Courses saved before this visit are shown checked and disabled, so they cannot be
            // unticked.
            if("1".equals(collegeElectiveInfo.getOld_select())){
                holder.rbAdd.setChecked(true);
                holder.rbAdd.setText("已添加");
                holder.rbAdd.setEnabled(false);
            }else{
                holder.rbAdd.setEnabled(true);
                // The checkbox has already toggled when the click arrives. A new check is kept
                // only while surplusNum is above zero; otherwise it is reverted with a toast. An
                // uncheck returns one place to the quota. For example, with a quota of 1, the
                // first check sets it to 0 and the next check is undone.
                holder.rbAdd.setOnClickListener(v -> {
                    CheckBox checkBox = (CheckBox) v;
                    if (checkBox.isChecked()) {
                        if (surplusNum > 0) {
                            checkBox.setText("已添加");
                            selectNum++;
                            surplusNum--;
                            dataList.get(position).setIs_select("1");
                        } else {
                            checkBox.setChecked(false);
                            Toast.makeText(CollegeElectiveActivity.this, "不能再选了", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        checkBox.setText("添   加");
                        selectNum--;
                        surplusNum++;
                        dataList.get(position).setIs_select("0");
                    }
                    setTvSelectNum();
                });
                // Calling setChecked after the listener is attached does not fire it, because only
                // clicks trigger an OnClickListener, so restoring state while scrolling leaves the
                // counts unchanged.
                if ("0".equals(collegeElectiveInfo.getIs_select())) {
                    holder.rbAdd.setChecked(false);
                    holder.rbAdd.setText("添加");
                } else {
                    holder.rbAdd.setChecked(true);
                    holder.rbAdd.setText("已添加");
                }
            }

            return inflate;
        }

        class ViewHolder {
            TextView tvTitle;
            TextView tvGradeName;
            TextView tvGradeExplain;
            CheckBox rbAdd;
        }
    }
}
