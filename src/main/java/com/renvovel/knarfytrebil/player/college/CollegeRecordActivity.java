/*
 * Displays a user's course-credit record in a list: onCreate builds a ListView whose header holds
 * name, department, grade and avatar and whose footer holds the total credits and a note, then
 * starts an HTTP GET. On a successful response the callback fills the header and footer, prepends
 * the major course to the elective entries, and refreshes the adapter, which lays the entries out
 * three per row. A wait dialog is shown when the request starts and dismissed when it completes or
 * the activity is destroyed. initView must run before getData because the callback writes into the
 * header and footer views it looks up.
 */
package com.renvovel.knarfytrebil.player.college;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.BaseActivity;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.module.colleage.CollegeRecordModule;
import com.renvovel.knarfytrebil.player.module.colleage.Data;
import com.renvovel.knarfytrebil.player.module.colleage.EleInfo;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.renvovel.knarfytrebil.player.util.imageload.ImageLoaderUtil;

import java.util.List;

/**
 * 学院档案
 */
public class CollegeRecordActivity extends BaseActivity {

    private ListView listview;
    private TextView tvName, tvDepartmentName, tvGradeName, tvTotalScore, tvExplain;
    private ImageView headImageView;
    /**
     * Combined course entries, with the major course at index 0 after a successful load; null
     * before that, so the adapter reports zero rows until data arrives.
     */
    private List<EleInfo> eleInfo;
    private MyListViewAdapter adapter;
    private View college_record_head_layout;//导航栏

    /**
     * Created in onCreate before getData, which shows it at once; onDestroy also dismisses it in
     * case the request is still pending.
     */
    private CustomWaitDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already set while the base class's
        // onCreate runs.
        pageName = "学院档案";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_college_record);
        dialog = new CustomWaitDialog(this);
        initView();
        getData();
        adapter = new MyListViewAdapter();
        listview.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        dialog.dismiss();
        super.onDestroy();
    }

    private void initView() {
        listview = (ListView) findViewById(R.id.listview);
        // Header and footer are inflated without a parent and added to the list, so they scroll
        // with the rows; their text views are looked up inside them rather than in the activity
        // layout.
        View headView = View.inflate(CollegeRecordActivity.this, R.layout.activity_college_record_headview, null);
        View footView = View.inflate(CollegeRecordActivity.this, R.layout.activity_college_record_footview, null);
        tvName = (TextView) headView.findViewById(R.id.tvName);
        tvDepartmentName = (TextView) headView.findViewById(R.id.tvDepartmentName);
        tvGradeName = (TextView) headView.findViewById(R.id.tvGradeName);
        headImageView = (ImageView) headView.findViewById(R.id.headImageView);

        tvTotalScore = (TextView) footView.findViewById(R.id.tvTotalScore);
        tvExplain = (TextView) footView.findViewById(R.id.tvExplain);
        // 设置状态栏高度
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // With a translucent status bar the content draws underneath it, so the header's top
            // padding is set to the status bar height to push it down, plus 30dp at the bottom.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            college_record_head_layout = headView.findViewById(R.id.college_record_head_layout);
            college_record_head_layout.setPadding(0, ViewUtils.getStatusBarHeight(this)
                    , 0, ViewUtils.Dp2Px(30.0f));
        }

        listview.addHeaderView(headView);
        listview.addFooterView(footView);
        findViewById(R.id.backImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void getData() {
        dialog.show();
        // success handles the parsed response, and complete dismisses the wait dialog.
        HttpUtil.httpGet("https://api.example/client2/v2/college/score?access-token=" + FileUtils.getToken(), null, new ResHandler<CollegeRecordModule>() {
            @Override
            public void success(CollegeRecordModule module) {
                if (module.getCode() == 0) {
                    if (module != null && module.getData() != null) {
                        Data data = module.getData();
                        tvName.setText(data.getUser().getNickname());
                        tvGradeName.setText(data.getCollege().getPro().getLevel());
                        tvDepartmentName.setText(data.getCollege().getPro().getPro_name());

                        tvExplain.setText(data.getCollege().getInfo().getTips());
                        tvTotalScore.setText("合计  " + data.getCollege().getInfo().getScore() + "学分");

                        // The response's list is changed in place: an entry built from the major
                        // course fields is inserted at index 0. For example, 5 electives become 6
                        // entries, which fill exactly 2 rows.
                        eleInfo = data.getCollege().getEle();
                        EleInfo audience = new EleInfo();
                        audience.setElective_name("主修课");
                        audience.setElective_score(data.getCollege().getPro().getPro_score());
                        audience.setElective_id(data.getCollege().getPro().getPro_id());
                        eleInfo.add(0, audience);

                        ImageLoaderUtil.getInstance().loadCircleImage(data.getUser().getAvatar(), headImageView, R.mipmap.head_default_round);


                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // On a non-zero code only the server message is shown as a toast; the list and
                    // header keep their current contents.
                    ViewUtils.showMiddleToast(module.getMsg());
                }
            }

            @Override
            public void complete() {
                dialog.dismiss();
            }
        });
    }

    /**
     * Returns the entry's name and score on two lines; i indexes the combined list, so 0 is the
     * major course.
     */
    public String getInfo(int i) {
        return eleInfo.get(i).getElective_name() + "\n" + eleInfo.get(i).getElective_score();
    }

    class MyListViewAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Rounds size/3 up: 7 entries give 7/3 = 2 with remainder 1, so 3 rows, the last
            // holding a single entry.
            if (eleInfo != null) {
                int size = eleInfo.size();
                if (size % 3 == 0) {
                    return size / 3;
                } else {
                    return size / 3 + 1;
                }
            }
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
        public View getView(int position, View contentView, ViewGroup parent) {
            // Reuses a recycled row view when given one, taking its cached Holder from the tag
            // instead of inflating and looking up the views again.
            Holder holder = null;
            View vi;
            if (contentView == null) {
                holder = new Holder();
                vi = View.inflate(CollegeRecordActivity.this, R.layout.item_college_record, null);
                holder.tvMajorClass = (TextView) vi.findViewById(R.id.tvMajorClass);
                holder.tvEat = (TextView) vi.findViewById(R.id.tvEat);
                holder.tvEmotionalQuotient = (TextView) vi.findViewById(R.id.tvEmotionalQuotient);
                vi.setTag(holder);
            } else {
                vi = contentView;
                holder = (Holder) vi.getTag();
            }

            //复用的条目可能已被隐藏，需要恢复可见
            holder.tvEat.setVisibility(View.VISIBLE);
            // Recycled rows may carry INVISIBLE cells from a short last row, so both are reset
            // before filling.
            holder.tvEmotionalQuotient.setVisibility(View.VISIBLE);

            int size = eleInfo.size();
            // Row p shows entries 3p, 3p+1 and 3p+2; every row counted by getCount has at least
            // entry 3p, so the first cell is never hidden. With 7 entries, row 2 shows index 6 and
            // hides the other two cells.
            int i = position * 3;
            if (size > i) {
                holder.tvMajorClass.setText(getInfo(i));
            }

            size = eleInfo.size();
            i = position * 3 + 1;
            if (size > i) {
                holder.tvEat.setText(getInfo(i));
            } else {
                // INVISIBLE rather than GONE keeps the cell's space, so the cells that remain stay
                // in the same columns as in full rows.
                holder.tvEat.setVisibility(View.INVISIBLE);
            }

            size = eleInfo.size();
            i = position * 3 + 2;
            if (size > i) {
                holder.tvEmotionalQuotient.setText(getInfo(i));
            } else {
                holder.tvEmotionalQuotient.setVisibility(View.INVISIBLE);
            }

            return vi;
        }

        /**
         * Holds one row's three text views and is stored as the view's tag, so getView can refill
         * a recycled row.
         */
        class Holder {
            TextView tvMajorClass, tvEat, tvEmotionalQuotient;
        }
    }
}
