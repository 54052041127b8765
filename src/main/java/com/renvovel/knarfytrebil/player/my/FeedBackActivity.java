/*
 * Runs a feedback screen laid out as a chat, where typed messages and replies are kept in one list
 * and drawn by the inner adapter. Trimmed inputs "1" to "4" are answered locally with a canned
 * reply string. Any other non-empty text is posted to the feedback endpoint, and a fixed reply is
 * added only when the server returns code 0. All replies reach the list through the handler, which
 * runs on the main thread. The shared bean field is reassigned by the handler, initData, add and
 * getView.
 */
package com.renvovel.knarfytrebil.player.my;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renvovel.knarfytrebil.player.base.BaseActivity;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.module.PostModule;
import com.renvovel.knarfytrebil.player.third3.httpzoid.HttpResponse;
import com.renvovel.knarfytrebil.player.third3.httpzoid.NetworkError;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedBackActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Backs the adapter. Type 2 entries carry the fixed reply name and use the left-side layout,
     * while type 1 entries are the user's own messages; initData puts the guidance entry first.
     */
    private List<FeedBackBean> datas = new ArrayList<>();
    private ListView lvFeedBack;
    private EditText etContent;
    private TextView tvSend;
    /**
     * Scratch reference shared by every method that builds or binds an item. After any call it
     * holds only the item last built or bound, so it must not be read as the current selection.
     */
    private FeedBackBean bean;
    private FeedBackAdapter adapter;
    /**
     * Set in onClick before add() runs; add() copies this value, so calling add() without a prior
     * click would append stale or null text.
     */
    private String content;
    private Context mContext;
    private String reply1;
    private String reply2;
    private String reply3;
    private String reply4;
    private String reply5;
    private CustomWaitDialog dialog = null;
    /**
     * Each message appends one reply entry and refreshes the list. For a what of 1 to 4 it picks
     * reply1 to reply4 and clears the input; for 5 it uses reply5 without clearing, because the
     * success callback has already cleared the input.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            bean = new FeedBackBean();
            bean.setName("小冤家");
            bean.setType(2);
            switch (msg.what) {
                case 1:
                    bean.setContent(reply1);
                    etContent.setText("");
                    break;
                case 2:
                    bean.setContent(reply2);
                    etContent.setText("");
                    break;
                case 3:
                    bean.setContent(reply3);
                    etContent.setText("");
                    break;
                case 4:
                    bean.setContent(reply4);
                    etContent.setText("");
                    break;
                case 5:
                    bean.setContent(reply5);
                    break;
                default:
                    break;
            }
            datas.add(bean);
            adapter.notifyDataSetChanged();
            lvFeedBack.setSelection(130);
        }
    };

    private final String mPageName = "FeedBackActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        findViewById(R.id.backImage).setOnClickListener(this);

        lvFeedBack = (ListView) findViewById(R.id.lv_feedback);
        etContent = (EditText) findViewById(R.id.et_content);
        tvSend = (TextView) findViewById(R.id.tv_send);

        tvSend.setOnClickListener(this);

        // Seeds the list with the guidance entry so it is the first row shown when the adapter is
        // attached.
        initData();
        adapter = new FeedBackAdapter();
        lvFeedBack.setAdapter(adapter);
        lvFeedBack.setSelection(130);

        // The reply strings are only read when a handler message arrives, which happens after a
        // click, so loading them here, after the handler exists, is early enough.
        reply1 = getString(R.string.reply_1);
        reply2 = getString(R.string.reply_2);
        reply3 = getString(R.string.reply_3);
        reply4 = getString(R.string.reply_4);
        reply5 = getString(R.string.reply_5);

        dialog = new CustomWaitDialog(this);

        // onResume passes this to the analytics calls; onResume always follows onCreate, so the
        // field is set by then.
        mContext = this;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page start and end are paired across onResume and onPause under the same page name, so
        // the screen's visible time is counted per visit.
        MobclickAgent.onPageStart(mPageName);
        MobclickAgent.onResume(mContext);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(mPageName);
        MobclickAgent.onPause(mContext);
    }

    private void initData() {
        bean = new FeedBackBean();
        bean.setName("小冤家");
        bean.setContent(getString(R.string.guidance));
        bean.setType(2);
        datas.add(bean);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backImage:
                finish();
                break;
            case R.id.tv_send:
                content = etContent.getText().toString();

                // Only a truly empty field is rejected. For example, "  " passes this check, does
                // not trim to "1" to "4", and so goes to the server.
                if (TextUtils.isEmpty(content)) {
                    ViewUtils.showMiddleToast("反馈意见不能为空");
                } else {
                    // For example, " 3 " trims to "3": add() appends the user's entry now, and
                    // message 3 appends reply3 500 ms later. The handler's notifyDataSetChanged
                    // then shows both entries together.
                    if (content.trim().equals("1")) {
                        handler.sendMessageDelayed(handler.obtainMessage(1), 500);
                        add();
                    } else if (content.trim().equals("2")) {
                        handler.sendMessageDelayed(handler.obtainMessage(2), 500);
                        add();
                    } else if (content.trim().equals("3")) {
                        handler.sendMessageDelayed(handler.obtainMessage(3), 500);
                        add();
                    } else if (content.trim().equals("4")) {
                        handler.sendMessageDelayed(handler.obtainMessage(4), 500);
                        add();
                    } else {
                        // The wait dialog stays up until one of the three callbacks below
                        // dismisses it.
                        dialog.show();

                        Map<String, String> map = new HashMap<>();
                        map.put("content", content);
                        // The input is sent as the "content" form field, with the stored token
                        // added as a query parameter.
                        HttpUtil.http("https://api.example/v1/usercenter/feedback?access-token=" + FileUtils.getShareString("token"), map, new ResHandler<PostModule>() {
                            @Override
                            public void success(PostModule data) {
                                dialog.dismiss();
                                super.success(data);
                                // Only code 0 appends anything; any other code just closes the
                                // dialog and keeps the typed text.
                                if (data.getCode() == 0) {
                                    add();
                                    adapter.notifyDataSetChanged();
                                    etContent.setText("");
                                    lvFeedBack.setSelection(130);
                                    // This message is queued, so it is handled after this callback
                                    // returns, and the user's entry always appears before reply5.
                                    handler.sendEmptyMessage(5);
                                }
                            }

                            @Override
                            public void error(String message, HttpResponse response) {
                                // Any error response shows the same toast and appends nothing.
                                ViewUtils.showMiddleToast("请不要使用特殊字符");
                                dialog.dismiss();
                            }

                            @Override
                            public void failure(NetworkError error) {
                                super.failure(error);
                                dialog.dismiss();
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Appends the user's entry from content but does not refresh the adapter; every caller relies
     * on the handler or an explicit notifyDataSetChanged to show it.
     */
    public void add() {
        bean = new FeedBackBean();
        bean.setName("我");
        bean.setContent(content);
        bean.setType(1);
        datas.add(bean);
    }

    /**
     * Draws type 2 entries with the left-side layout and all other types with the right-side
     * layout, each type with its own holder class.
     */
    class FeedBackAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public Object getItem(int i) {
            return datas.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder holder = null;
            ViewHolder2 holder2 = null;

            // This overwrites the activity's shared bean field as a side effect of binding.
            bean = datas.get(position);

            if (bean.getType() == 2) {
                // A recycled view may carry either holder class, so the tag decides whether to
                // reuse it. For example, a type 2 row handed a view tagged ViewHolder2 inflates a
                // fresh layout instead of casting the tag.
                if (convertView == null || (convertView.getTag() instanceof ViewHolder2)) {
                    holder = new ViewHolder();
                    convertView = getLayoutInflater().inflate(R.layout.listitem_feedback_ta, null);
                    holder.tvNameDate = (TextView) convertView.findViewById(R.id.tv_name_date);
                    holder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
            } else {
                if (convertView == null || (convertView.getTag() instanceof ViewHolder)) {
                    holder2 = new ViewHolder2();
                    convertView = getLayoutInflater().inflate(R.layout.listitem_feedback_me, null);
                    holder2.tvNameDate2 = (TextView) convertView.findViewById(R.id.tv_name_date);
                    holder2.tvContent2 = (TextView) convertView.findViewById(R.id.tv_content);
                    convertView.setTag(holder2);
                } else {
                    holder2 = (ViewHolder2) convertView.getTag();
                }
            }

            // Exactly one of holder and holder2 was set above, matching this same type test, so
            // the branch picks the non-null one.
            if (bean.getType() == 2) {
                // Name and date are joined with two spaces on one line.
                holder.tvNameDate.setText(bean.getName() + "  " + bean.getDate());
                holder.tvContent.setText(bean.getContent());
            } else {
                holder2.tvNameDate2.setText(bean.getName() + "  " + bean.getDate());
                holder2.tvContent2.setText(bean.getContent());
            }

            return convertView;
        }

        class ViewHolder {
            TextView tvContent;
            TextView tvNameDate;
        }

        class ViewHolder2 {
            TextView tvNameDate2;
            TextView tvContent2;
        }
    }
}
