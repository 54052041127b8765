/*
 * Shows the user's trading records in a pinned-section list, grouped under month headers, where
 * each row can slide sideways to reveal a delete button. onCreate calls getData, which asks for
 * every record in one request. getData then rebuilds the shared datas list in place, adding a
 * header wherever the month changes, and invalidates the adapter that wraps that same list.
 * Tapping a row's delete button goes through onClick to delete, which sends that row's order
 * number and process type and reloads the list on success. The activity also holds the currently
 * opened row, so touching a different row closes it.
 */
package com.renvovel.knarfytrebil.player.my;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.BaseActivity;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.module.HttpCommonModule;
import com.renvovel.knarfytrebil.player.module.my.AccountRecordModule;
import com.renvovel.knarfytrebil.player.third3.httpzoid.HttpResponse;
import com.renvovel.knarfytrebil.player.third3.httpzoid.NetworkError;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.renvovel.knarfytrebil.player.view.PinnedSectionListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyAccountRecordActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Holds the display order for the adapter, which is the same list object: month header beans
     * mixed with record beans. Each successful getData clears it and refills it.
     */
    private List<AccountRecordBean> datas = new ArrayList<>();
    private PinnedSectionListView listView;
    private AccountRecordAdapter adapter;
    private HorizontalScrollView horizontalScrollView = null;
    /**
     * The row last left open with its delete button showing, or null when no row is open. It is
     * set and cleared only by the row touch listener.
     */
    private HorizontalScrollView selectedHorizontalScrollView = null;
    private AccountRecordBean myData = null;
    private int page = 1;
    /**
     * With page fixed at 1 and this size, one request asks for all records, so no later pages are
     * requested.
     */
    private int pagesize = Integer.MAX_VALUE;
    /**
     * month and monthNext hold the leading-zero-stripped months of two neighbouring records while
     * getData groups them.
     */
    private String month;
    private String monthNext = null;
    private int size = 0;
    /**
     * order_sn and process_type are the query parameters that delete sends. onClick sets them from
     * the tapped row's tag, but getView also overwrites them each time it binds a record row.
     */
    private String order_sn = null;
    private LinearLayout tv_no_trading_result = null;
    private  int process_type = 0;

    private CustomWaitDialog dialog = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_record);
        listView = findViewById(R.id.list);

        tv_no_trading_result = findViewById(R.id.tv_no_trading_result);

        dialog = new CustomWaitDialog(this);

        getData();
        adapter = new AccountRecordAdapter(this, datas);
        listView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backImage:
                finish();
                break;
            // The bean comes from the tag getView put on the button. If the tag is null, delete
            // still runs with whatever order_sn and process_type were written last.
            case R.id.deleteView: {
                AccountRecordBean bean = (AccountRecordBean) v.getTag();
                if (bean != null) {
                    process_type = bean.getProcess_type();
                    order_sn = bean.getOrder_sn();
                }
                delete();
            }
        }
    }

    /**
     * Passes order_sn, process_type and the token in the query string. Code 0 shows a toast and
     * reloads everything through getData. Any other code shows the server message. error and
     * failure only dismiss the wait dialog.
     */
    public void delete() {
        dialog.show();
        HttpUtil.http("https://t-api.service.example/client2/v1/usercenter/del-trading?" + "order_sn="+ order_sn +"&process_type="+ process_type +"&access-token="+ FileUtils.getToken(), null, new ResHandler<HttpCommonModule>() {

                    @Override
                    public void success(HttpCommonModule responseStr) {
                        super.success(responseStr);
                        dialog.dismiss();
                        if (responseStr.getCode() == 0) {
                            ViewUtils.showMiddleToast("删除成功");
                            getData();
                        } else {
                            ViewUtils.showMiddleToast(responseStr.getMsg());
                        }
                    }

                    @Override
                    public void error(String message, HttpResponse response) {
                        super.error(message, response);
                        dialog.dismiss();

                    }

                    @Override
                    public void failure(NetworkError error) {
                        super.failure(error);
                        dialog.dismiss();
                    }
                }
        );

    }


    public void getData() {

        dialog.show();
        HttpUtil.httpGet("https://t-api.service.example/client2/v1/usercenter/trading-record?" + "page=" + page + "&page_size=" + pagesize + "&access-token=" + FileUtils.getToken(), null,
                new ResHandler<AccountRecordModule>() {
                    @Override
                    public void success(AccountRecordModule responseStr) {
                        // Only code 0 rebuilds the list. Otherwise the old entries stay and the
                        // server message is shown.
                        if (responseStr.getCode() == 0) {
                            datas.clear();
                            size = responseStr.getData().getList().size();
                            // An empty result swaps the list for the no-records placeholder.
                            if (size == 0){
                                tv_no_trading_result.setVisibility(View.VISIBLE);
                                listView.setVisibility(View.GONE);
                            }else {
                                tv_no_trading_result.setVisibility(View.GONE);
                                listView.setVisibility(View.VISIBLE);
                                // Strips one leading zero from the first record's month to make
                                // the opening header, so "03" becomes "3月" and "12" stays "12月".
                                if(responseStr.getData().getList().get(0).getMonth().charAt(0) == '0'){
                                    datas.add(new AccountRecordBean(responseStr.getData().getList().get(0).getMonth().substring(1)+"月", AccountRecordBean.SECETION));
                                }
                                else {
                                    datas.add(new AccountRecordBean(responseStr.getData().getList().get(0).getMonth() + "月", AccountRecordBean.SECETION));
                                }
                                // Compares each record with the next, stopping one short of the
                                // end, and adds a header after record i whenever the next month
                                // differs. For months 03, 03, 02 the result is [3月, r0, r1, 2月,
                                // r2]: r0 is added alone, r1 is followed by the 2月 header, and r2
                                // is added after the loop.
                                for (int i = 0; i < size - 1; i++) {
                                    if(responseStr.getData().getList().get(i).getMonth().charAt(0) == '0')
                                        month = responseStr.getData().getList().get(i).getMonth().substring(1);
                                    else
                                        month = responseStr.getData().getList().get(i).getMonth();
                                    if(responseStr.getData().getList().get(i+1).getMonth().charAt(0) == '0')
                                        monthNext = responseStr.getData().getList().get(i + 1).getMonth().substring(1);
                                    else
                                        monthNext = responseStr.getData().getList().get(i + 1).getMonth();
                                    // Both sides are stripped of a leading zero first, so "03" and
                                    // "3" count as the same month.
                                    if(!month.equals(monthNext)) {
                                        datas.add(responseStr.getData().getList().get(i));
                                        datas.add(new AccountRecordBean(monthNext+ "月" , AccountRecordBean.SECETION));
                                    }
                                    else
                                        datas.add(responseStr.getData().getList().get(i));
                                }

                                // The loop never adds the final record, so it is appended here.
                                // When there is one record, only the header and this line run.
                                datas.add(responseStr.getData().getList().get(size - 1));
                                // The adapter holds this same datas list, so invalidating it is
                                // enough for the list view to redraw from the rebuilt contents.
                                adapter.notifyDataSetInvalidated();
                            }



                        } else {
                            ViewUtils.showMiddleToast(responseStr.getMsg());
                        }
                    }

                    @Override
                    public void complete() {
                        super.complete();
                        dialog.dismiss();
                    }
                });

    }

    /**
     * Serves two kinds of entries from datas, record rows and month headers. PinnedSectionListView
     * keeps header-type entries pinned at the top while scrolling.
     */
    public class AccountRecordAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

        private List<AccountRecordBean> datas;
        private Context context;
        public Map<String, Integer> maps;

        public AccountRecordAdapter(Context context, List<AccountRecordBean> datas) {
            this.context = context;
            this.datas = datas;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            return viewType == AccountRecordBean.SECETION;
        }

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public AccountRecordBean getItem(int position) {
            return datas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two types: record rows and month headers, as reported by each bean's getViewType.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).getViewType();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            ViewHolder2 holder2 = null;
            // Writes the bound bean to the activity field myData, which the rest of getView reads.
            myData = getItem(position);
            int mType = myData.getViewType();
            if (mType == AccountRecordBean.ITEM) {
                // A recycled view is reused only if its tag is the holder for the same type.
                // Otherwise a fresh layout is inflated, so a header view is never bound as a
                // record.
                if (convertView == null || convertView.getTag() instanceof ViewHolder2) {
                    holder = new ViewHolder();
                    convertView = View.inflate(context, R.layout.listitem_account_record, null);
                    View showView = convertView.findViewById(R.id.showView);
                    // The visible part is made exactly screen-wide, which pushes the delete button
                    // past the right edge so it shows only when the row is scrolled.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewUtils.getScreenWidth(), LinearLayout.LayoutParams.MATCH_PARENT);
                    showView.setLayoutParams(lp);
                    holder.ivType = convertView.findViewById(R.id.iv_type);
                    holder.tvReason = convertView.findViewById(R.id.tv_reason);
                    holder.tvTotal = convertView.findViewById(R.id.tv_total);
                    holder.tvAmount = convertView.findViewById(R.id.tv_count);
                    holder.tvDate = convertView.findViewById(R.id.tv_date);
                    holder.line = convertView.findViewById(R.id.line);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
            } else {
                if (convertView == null || convertView.getTag() instanceof ViewHolder) {
                    holder2 = new ViewHolder2();
                    convertView = View.inflate(context, R.layout.listitem_account_record_section, null);
                    holder2.tvAlpha = convertView.findViewById(R.id.tv_alpha);
                    convertView.setTag(holder2);
                } else {
                    holder2 = (ViewHolder2) convertView.getTag();
                }
            }
            if (myData.getViewType() == AccountRecordBean.ITEM) {
                // Process type 1 gets the withdraw icon and a red amount. Every other value gets
                // the recharge icon and a green amount.
                if(myData.getProcess_type() == 1){
                    holder.ivType.setBackgroundResource(R.mipmap.my_withdraw_cash);
                    holder.tvAmount.setText(myData.getTips());
                    holder.tvAmount.setTextColor(Color.parseColor("#ca3c3c"));
                    holder.tvReason.setText(myData.getType());

                }
                else {
                    holder.ivType.setBackgroundResource(R.mipmap.my_recharge);
                    holder.tvAmount.setText(myData.getTips());
                    holder.tvAmount.setTextColor(Color.parseColor("#b8d752"));
                    holder.tvReason.setText(myData.getType());

                }
                // Hides the divider when the next entry is a month header, so each group ends
                // without a line. The last entry is not checked.
                if(position < datas.size()-1){
                    if((datas.get(position+1).getViewType() == AccountRecordBean.SECETION))
                        holder.line.setVisibility(View.GONE);
                    else
                        holder.line.setVisibility(View.VISIBLE);
                }
                holder.tvDate.setText(myData.getDate());
                // Resets a recycled row to its closed position, so an open row's offset does not
                // carry over to another record.
                convertView.scrollTo(0, 0);
                final Button deleteView = convertView
                        .findViewById(R.id.deleteView);
                // These writes run on every bind, so the values only match the most recently bound
                // row. The button tag below is what ties a click to its own row.
                process_type = myData.getProcess_type();
                order_sn= myData.getOrder_sn();
                // 记录本行数据，删除时按此行取订单号
                deleteView.setTag(myData);
                deleteView.setOnClickListener(MyAccountRecordActivity.this);
                convertView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // The row root is cast to HorizontalScrollView, so the record layout's
                        // root must be one.
                        horizontalScrollView = (HorizontalScrollView) v;
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // On touch-down in a different row, the previously opened row
                                // slides shut.
                                if (selectedHorizontalScrollView != null
                                        && selectedHorizontalScrollView != horizontalScrollView
                                ) {
                                    selectedHorizontalScrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            selectedHorizontalScrollView
                                                    .smoothScrollTo(0, 0);
                                        }
                                    });
                                }
                                break;
                            case MotionEvent.ACTION_UP:
                                // Releasing the finger snaps the row to one of two states. If the
                                // delete button is 160 px wide, a scroll of 70 px (less than 80)
                                // closes the row, while 90 px opens it fully to 160.
                                if (v.getScrollX() < deleteView.getWidth() / 2)// 滑动不足删除按钮一半时收回
                                {
                                    selectedHorizontalScrollView = null;
                                    // Posted so the smooth scroll runs after the current touch
                                    // event has been handled.
                                    horizontalScrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            horizontalScrollView
                                                    .smoothScrollTo(0, 0);
                                        }
                                    });
                                } else {
                                    selectedHorizontalScrollView = horizontalScrollView;
                                    horizontalScrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            horizontalScrollView
                                                    .smoothScrollTo(
                                                            deleteView
                                                                    .getWidth(),
                                                            0);
                                        }
                                    });
                                }
                            default:
                                break;
                        }
                        // Returns false so the HorizontalScrollView still gets the event and does
                        // the drag scrolling itself.
                        return false;
                    }
                });
            } else {
                // Header rows show only the group name, such as "3月".
                holder2.tvAlpha.setText(myData.getGroupName());
            }
            return convertView;
        }

        class ViewHolder {
            ImageView ivType;
            TextView tvReason;
            TextView tvTotal;
            TextView tvAmount;
            TextView tvDate;
            View line;
        }

        class ViewHolder2 {
            TextView tvAlpha;
        }
    }


}
