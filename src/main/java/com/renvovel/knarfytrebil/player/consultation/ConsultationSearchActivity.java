/*
 * Searches counsellors by name as the user types, shows the results in a grid, and shows locally
 * stored history when the field is empty. Tapping a counsellor opens a dialog that loads their
 * details and attaches a tag map to the call button. Pressing call first checks for an unfinished
 * order, which leads to a payment screen. Otherwise it fetches VoIP credentials, replaces the
 * single SIP account in the provider and sets callFlag. The SIP service is bound in onCreate, and
 * the SHOULD_CALL receiver is registered only while resumed; that receiver places the call through
 * the bound service once callFlag is set.
 */
package com.renvovel.knarfytrebil.player.consultation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import androidx.fragment.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.csipsimple.api.ISipService;
import com.csipsimple.api.SipProfile;
import com.csipsimple.api.SipUri;
import com.csipsimple.db.DBProvider;
import com.csipsimple.service.SipService;
import com.csipsimple.utils.Log;
import com.renvovel.knarfytrebil.player.PlayApplication;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.db.DbHelper;
import com.renvovel.knarfytrebil.player.dialog.CommonDialog;
import com.renvovel.knarfytrebil.player.module.CheckOrderModule;
import com.renvovel.knarfytrebil.player.module.ConsultantDetailModule;
import com.renvovel.knarfytrebil.player.module.ConsultantInfo;
import com.renvovel.knarfytrebil.player.module.ConsultantModule;
import com.renvovel.knarfytrebil.player.module.GetVOIPModule;
import com.renvovel.knarfytrebil.player.util.AppUtils;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.NetWorkUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.renvovel.knarfytrebil.player.view.InnerGridView;
import com.renvovel.knarfytrebil.player.view.RoundImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Acts as the click listener for its own buttons, for the result grid and for the call views
 * inside each consultant dialog, so onClick dispatches on view id.
 */
public class ConsultationSearchActivity extends FragmentActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    private DbHelper dbHelper;

    private EditText etSearch;
    private ImageView ivDelete;
    private GridView gvHistory;
    private GridView gvResult;
    private GridAdapter hisAdapter;
    private GridAdapter adapter;
    private ProgressBar progressBar;
    private LinearLayout llHistory;
    private TextView tvNoResult;

    /**
     * Backs the history grid. After onCreate it is the same list object the history adapter holds,
     * so it is cleared and refilled in place rather than reassigned.
     */
    private List<ConsultantInfo> hisDatas = new ArrayList<>();
    /**
     * Backs the result grid. It is cleared and refilled in place by search so that
     * notifyDataSetChanged on the adapter reflects the new contents.
     */
    private List<ConsultantInfo> datas = new ArrayList<>();

    private DisplayImageOptions options = null;
    /**
     * Shared by every consultant dialog. Each dialog builds a new SkillAdapter over this same
     * list, and its detail response clears and refills it.
     */
    private List<String> skills = new ArrayList<>();
    private CommonDialog commonDialog = null;
    private ProgressDialog progressDialog = null;
    /**
     * Set at the end of onCreate and passed to the analytics calls in onResume and onPause.
     */
    private Context mContext;

    private final String mPageName = "ConsultationSearchActivity";//友盟自定义类名

    /**
     * Wires the views, history and result adapters, and the text watcher, then binds the SIP
     * service. The bound interface arrives later through connection, so the service stays null
     * until then.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consultation_search);
        dbHelper = new DbHelper(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        etSearch = (EditText) findViewById(R.id.et_search);
        ivDelete = (ImageView) findViewById(R.id.iv_delete);
        gvHistory = (GridView) findViewById(R.id.gv_history);
        gvResult = (GridView) findViewById(R.id.gv_result);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        llHistory = (LinearLayout) findViewById(R.id.ll_history);
        tvNoResult = (TextView) findViewById(R.id.tv_no_result);
        findViewById(R.id.clear).setOnClickListener(this);
        // One progress dialog is shared by the call path. It is shown before the VoIP request,
        // closed by that request's complete callback, and closed again once the call is placed.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在加载请稍后");
        progressDialog.setCancelable(false); // 按返回按钮不能取消
        progressDialog.setCanceledOnTouchOutside(false); // 手指滑动不能让进度条消失

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every non-empty change starts a new search and hides the other panels until a
                // response arrives. Clearing the field instead reloads history from the database.
                if (s.length() > 0) {
                    ivDelete.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    tvNoResult.setVisibility(View.GONE);
                    llHistory.setVisibility(View.GONE);
                    gvResult.setVisibility(View.GONE);
                    search(s.toString());
                } else {
                    // Refilled in place so the history adapter, which holds this list, sees the
                    // saved entries added since the activity opened.
                    hisDatas.clear();
                    hisDatas.addAll(dbHelper.getConsultants());
                    hisAdapter.notifyDataSetChanged();
                    ivDelete.setVisibility(View.INVISIBLE);
                    llHistory.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    gvResult.setVisibility(View.GONE);
                    tvNoResult.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        ivDelete.setOnClickListener(this);
        // Must come before the adapter is built. The adapter keeps this list, and the text watcher
        // later refills this same object.
        hisDatas = dbHelper.getConsultants();
        hisAdapter = new GridAdapter(this, hisDatas);
        gvHistory.setAdapter(hisAdapter);
        // A history tap opens the dialog without saving again; only result taps in onItemClick
        // write to history.
        gvHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ConsultantInfo hisData = hisDatas.get(position);
                showDialog(hisData.getAvatar(), hisData.getUsername(),
                        hisData.getOnline_status(), hisData.getCounselor_id());
            }
        });
        adapter = new GridAdapter(this, datas);
        gvResult.setAdapter(adapter);
        gvResult.setOnItemClickListener(this);
        // The default avatar shows while an image loads and when the URL is empty. Images are
        // cached in memory and on disk; these options are used by showDialog.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.common_default_avatar)
                .showImageForEmptyUri(R.mipmap.common_default_avatar).cacheInMemory(true)
                .cacheOnDisk(true).build();
        // Setting the package limits the action to this app's own service. The extra names
        // VentActivity as the activity for outgoing calls.
        Intent it = new Intent("com.csipsimple.service.SipService");
        it.setPackage(getPackageName());
        it.putExtra("outgoing_activity",
                new ComponentName(this, VentActivity.class));
        bindService(it, connection, Context.BIND_AUTO_CREATE);
        mContext = this;
        MobclickAgent.setDebugMode(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver exists only between onResume and onPause, so a SHOULD_CALL broadcast sent
        // while the activity is paused is not seen and callFlag stays set.
        registerReceiver(regStateReceiver, new IntentFilter("com.csipsimple.service.SHOULD_CALL"));
        MobclickAgent.onResume(mContext);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(regStateReceiver);
        MobclickAgent.onPause(mContext);
    }

    @Override
    protected void onDestroy() {
        // Closes the database and releases the binding made in onCreate; both are owned by this
        // activity.
        dbHelper.close();
        unbindService(connection);
        super.onDestroy();
    }

    /**
     * The key is URL-encoded and the stored token is appended. Each keystroke issues its own
     * request, so the response that arrives last decides what the grid shows.
     */
    public void search(String key) {
        String url = "https://api.counseling.example/v1/counseling/search?username=" + URLEncoder.encode(key) +
                "&access-token=" + FileUtils.getShareString("token");
        HttpUtil.httpGet(url, null, new ResHandler<ConsultantModule>() {
            @Override
            public void success(ConsultantModule data) {
                // A null body shows the no-result text. A non-null body with an empty list shows
                // an empty grid instead, because only null reaches the first branch.
                if (data == null) {
                    progressBar.setVisibility(View.GONE);
                    llHistory.setVisibility(View.GONE);
                    tvNoResult.setVisibility(View.VISIBLE);
                    gvResult.setVisibility(View.GONE);
                } else {
                    datas.clear();
                    datas.addAll(data.getData());
                    adapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                    llHistory.setVisibility(View.GONE);
                    tvNoResult.setVisibility(View.GONE);
                    gvResult.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // For tv_call, the tag is set only after the consultant's details load. A null tag
        // therefore means details are still loading or failed, and the click does nothing.
        switch (v.getId()) {
            case R.id.cancel:
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                break;
            case R.id.iv_delete:
                etSearch.setText("");
                break;
            case R.id.clear:
                showConfirmDialog();
                break;
            case R.id.ll_call:
                android.util.Log.d("clickdebug", "call");
                break;
            case R.id.tv_call:
                @SuppressWarnings("unchecked")
                final Map<String, Object> tag = (Map<String, Object>) v.getTag();
                if (tag != null) {
                    // The null check guards the unboxing cast, since casting a missing value to
                    // boolean would throw. When a call is already in progress, the user is sent to
                    // CallingActivity instead of starting another.
                    if (PlayApplication.getMyApplication().getMap().get("isCalling") != null
                            && (boolean) PlayApplication.getMyApplication()
                            .getMap().get("isCalling")) {
                        Intent intent = new Intent(this, CallingActivity.class);
                        startActivity(intent);
                    } else {
                        HttpUtil.httpGet("https://api.counseling.example/v1/counseling/check-order?type=0&access-token="
                                        + FileUtils.getShareString("token"),
                                null, new ResHandler<CheckOrderModule>() {
                                    @Override
                                    public void success(CheckOrderModule checkOrderModule) {
                                        // A refusal carries no data, only its message.
                                        if (checkOrderModule.getCode() != 0) {
                                            ViewUtils.showMiddleToast(checkOrderModule.getMsg());
                                            return;
                                        }
                                        // Only code 0 reaches here. A check value of "1" leads to
                                        // a payment screen; any other value starts a new call.
                                        if ("1".equals(checkOrderModule.getData().getCheck())) {
                                            //有订单未结束
                                            Calendar calendar = Calendar.getInstance();
                                            // The duration is in seconds and is turned into
                                            // milliseconds since the epoch. Reading it in GMT
                                            // makes the calendar fields split it into parts. For
                                            // example, "3725" gives 3725000 ms, which is HOUR 1,
                                            // MINUTE 2 and SECOND 5. A non-numeric duration makes
                                            // parseLong throw.
                                            calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
                                            calendar.setTime(new Date(Long.parseLong(checkOrderModule
                                                    .getData().getDuration()) * 1000));
                                            // Channel type "1" goes to the random-pay screen,
                                            // which gets the duration as hour, minute and second
                                            // plus the suggested price. Any other type goes to
                                            // CallingPayActivity with the formatted duration
                                            // string and the per-minute price.
                                            if ("1".equals(checkOrderModule
                                                    .getData().getChannel_type())) {
                                                Intent intent = new Intent(ConsultationSearchActivity.this,
                                                        NewRandomPayActivity.class);
                                                intent.putExtra("money", checkOrderModule.getData().getTotal());
                                                intent.putExtra("headerImage", checkOrderModule.getData().getAvatar());
                                                intent.putExtra("consultantname", checkOrderModule.getData().getCounselor_name());
                                                intent.putExtra("orderId", checkOrderModule.getData().getOrder_sn());
                                                intent.putExtra("is_comment", checkOrderModule.getData().getIs_comment());
                                                int hour = calendar.get(Calendar.HOUR);
                                                int minute = calendar.get(Calendar.MINUTE);
                                                int second = calendar.get(Calendar.SECOND);
                                                intent.putExtra("hour", hour);
                                                intent.putExtra("minute", minute);
                                                intent.putExtra("second", second);
                                                intent.putExtra("userMoney", checkOrderModule.getData().getUser_money());
                                                intent.putExtra("amountPaid", checkOrderModule.getData().getAmount_paid());
                                                intent.putExtra("total", checkOrderModule.getData().getTotal());
                                                intent.putExtra("suggested_price", checkOrderModule.getData().getSuggested_price());
                                                startActivity(intent);
                                            } else {
                                                Intent intent = new Intent(ConsultationSearchActivity.this,
                                                        CallingPayActivity.class);
                                                intent.putExtra("money", checkOrderModule.getData().getTotal());
                                                intent.putExtra("headerImage", checkOrderModule.getData().getAvatar());
                                                intent.putExtra("consultantname", checkOrderModule.getData().getCounselor_name());
                                                intent.putExtra("orderId", checkOrderModule.getData().getOrder_sn());
                                                intent.putExtra("is_comment", checkOrderModule.getData().getIs_comment());
                                                intent.putExtra("time", checkOrderModule.getData().getFormat_duration());
                                                intent.putExtra("price", checkOrderModule.getData().getPrice());
                                                intent.putExtra("amountPaid", checkOrderModule.getData().getAmount_paid());
                                                intent.putExtra("userMoney", checkOrderModule.getData().getUser_money());
                                                intent.putExtra("is_comment",checkOrderModule.getData().getIs_comment());
                                                startActivity(intent);
                                            }
                                        } else {
                                            // 先判断当前网络状态
                                            Map<String, Object> map = PlayApplication.getMyApplication().getMap();
                                            // Without Wi-Fi, a 2G connection stops the call with a
                                            // toast, and any other mobile class records G34G as
                                            // true. With Wi-Fi, G34G is recorded as false.
                                            if (!AppUtils.isWifiOn()) {
                                                if (NetWorkUtil.getNetworkClass() == NetWorkUtil.NETWORK_CLASS_2_G) {
                                                    ViewUtils.showMiddleToast("您的网络环境不稳定，无法连接通话");
                                                    return;
                                                } else {
                                                    map.put("G34G", true);
                                                }
                                            } else {
                                                map.put("G34G", false);
                                            }
                                            // Shown before the VoIP request so the user cannot act
                                            // while credentials and SIP registration are in
                                            // progress.
                                            progressDialog.show();
                                            getVoipnumber(tag.get("counselorId").toString(), map);
                                            // Consultant details from the tag are copied into the
                                            // app-wide map for the screens that follow the call.
                                            map.put("consultantname", tag.get("username"));
                                            map.put("headerImage", tag.get("imgAvatar"));
                                            map.put("flag", "fix");
                                            map.put("price", tag.get("price"));
                                            map.put("consultantId", tag.get("counselorId"));
                                            ((Dialog) tag.get("dialog")).dismiss();
                                        }
                                    }
                                });
                    }
                }
                break;
        }
    }

    /**
     * Filled by getVoipnumber and read by addAccount to build the SIP account, so they must be set
     * before addAccount runs.
     */
    String voip_add, voip_pass;

    /**
     * On code 0 with data, the response fields are stored on the activity and the password is also
     * put in the shared map, then registerSIP runs. Any other response only shows its message. The
     * complete callback closes the progress dialog.
     */
    public void getVoipnumber(String consultantId, final Map<String, Object> map) {
        HttpUtil.httpGet("https://api.counseling.example/v1/counseling/get-voip-num?counselor_id=" + consultantId +
                "&type=0&access-token=" + FileUtils.getShareString("token"), null, new ResHandler<GetVOIPModule>() {
            @Override
            public void success(GetVOIPModule data) {
                if (data.getCode() == 0 && data.getData() != null) {
                    voipnumber = data.getData().getUser();
                    counselor = data.getData().getCounselor();
                    voip_add = data.getData().getVoip_add();
                    voip_pass = data.getData().getVoip_pass();
                    Log.d("voipdebug", "get voip ok " + voipnumber);
                    map.put("voip_pass", voip_pass);
                    registerSIP();
                } else {
                    ViewUtils.showMiddleToast(data.getMsg());
                }
            }

            @Override
            public void complete() {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Counts the stored SIP accounts. With 0 it adds one; with 1 it deletes active accounts and
     * adds one. With two or more it does nothing, so no account is added and callFlag stays false.
     * If the query fails, count stays 0 and an account is added.
     */
    public void registerSIP() {

        int count = 0;
        Cursor c = getContentResolver().query(SipProfile.ACCOUNT_URI,
                new String[]{"id"}, null, null, null);
        if (c != null) {
            try {
                count = c.getCount();
            } catch (Exception e) {
                Log.e("error", "Something went wrong while retrieving the account", e);
            } finally {
                c.close();
            }
        }

        if (count == 0) {
            addAccount();
        } else if (count == 1) {
            getContentResolver().delete(SipProfile.ACCOUNT_URI, "active=?",
                    new String[]{"1"});
            Log.d("voipdebug", "delete one account");
            addAccount();
        }
    }

    /**
     * Starts the SIP service and arms callFlag so that the next SHOULD_CALL broadcast places the
     * call. Fills a profile with the VoIP fields and inserts it, then announces it.
     */
    public void addAccount() {
        ConsultationSearchActivity.this.startService(new Intent(this, SipService.class));
        callFlag = true;
        // Loads a profile for id -1 with the full projection; every field the account needs is
        // then overwritten below.
        SipProfile account = SipProfile.getProfileFromDbId(this, -1L, DBProvider.ACCOUNT_FULL_PROJECTION);
        // The fixed id 1 matches the account id the receiver passes to makeCallWithOptions.
        account.id = 1;
        account.display_name = voipnumber;
        // For example, user "1001" at address "host" gives acc_id "<sip:1001@host>", with reg_uri
        // and the only proxy both set to "sip:host".
        account.acc_id = "<sip:" + SipUri.encodeUser(voipnumber) + "@" + voip_add + ">";
        String regUri = "sip:" + voip_add;
        account.reg_uri = regUri;
        account.proxies = new String[]{regUri};
        account.realm = "*";
        // voipnumber is trimmed here but not in display_name or acc_id. It must be non-null, which
        // getVoipnumber ensures before calling registerSIP.
        account.username = voipnumber.trim();
        account.data = voip_pass;
        account.scheme = "Digest";
        account.datatype = 0;
        account.transport = 2;
        getContentResolver().insert(SipProfile.ACCOUNT_URI, account.getDbContentValues());
        Log.d("voipdebug", "add one account");

        // Reads back the first account id and broadcasts ACCOUNT_CHANGED with it so the SIP
        // service picks up the new account. If no row is found, nothing is sent.
        Cursor c1 = getContentResolver().query(SipProfile.ACCOUNT_URI, new String[]{"id"}, null, null, null);
        if (c1 != null) {
            try {
                if (c1.moveToFirst()) {
                    Long id = c1.getLong(0);
                    Intent it = new Intent("com.csipsimple.service.ACCOUNT_CHANGED");
                    it.putExtra("id", id);
                    sendBroadcast(it);
                }
            } finally {
                c1.close();
            }
        }

    }

    /**
     * Holds the bound SIP service interface in service, set on connect and cleared on disconnect.
     * The receiver places calls through it.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            Log.d("voipdebug", "service onServiceConnected");
            service = ISipService.Stub.asInterface(arg1);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            service = null;
        }
    };
    private String voipnumber;
    private ISipService service;
    /**
     * Only acts when callFlag is set, and clears the flag before dialling so that one account
     * registration yields at most one call. The counselor's address is dialled on account 1. If
     * service is still null, the call throws and is caught by the generic catch, with the flag
     * already cleared.
     */
    private BroadcastReceiver regStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("voipdebug", "state change broadcast");
            if (intent.getAction().equals("com.csipsimple.service.SHOULD_CALL")) {
                if (callFlag) {
                    callFlag = false;
                    try {
                        service.makeCallWithOptions(counselor, 1, null);
                        // Reached only when the call request did not throw.
                        progressDialog.dismiss();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Set by addAccount and cleared by the receiver; it links one registration to one call.
     */
    private boolean callFlag;
    /**
     * SIP target taken from the VoIP response and dialled by the receiver.
     */
    private String counselor;
    /**
     * Uses the same exit animation as the cancel button.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    /**
     * Confirming clears the history table and the in-memory list so the history grid empties at
     * once. Cancelling only dismisses the dialog.
     */
    private void showConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确定清空历史搜索记录吗？");
        builder.setTitle("清空");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                dbHelper.clear();
                hisDatas.clear();
                hisAdapter.notifyDataSetChanged();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * A result tap opens the consultant dialog and saves the consultant to history, so they appear
     * in the history grid the next time the field is emptied.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ConsultantInfo data = datas.get(position);
        showDialog(data.getAvatar(), data.getUsername(), data.getOnline_status(),
                data.getCounselor_id());
        dbHelper.saveConsultantInfo(data);
    }

    /**
     * Builds and shows the consultant dialog immediately, then fills in its details when the info
     * request returns. The call button is visible only when onlineStatus is "1"; otherwise a wait
     * label shows instead.
     */
    private void showDialog(String imgAvatar, String username, String onlineStatus,
                            final String counselorId) {
        //对话框弹出部分
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_consultation_vent, null);
        InnerGridView gvSkill = (InnerGridView) dialogView.findViewById(R.id.gv_skill);
        RoundImageView avatar = (RoundImageView) dialogView.findViewById(R.id.iv_avatar);
        TextView tvUserName = (TextView) dialogView.findViewById(R.id.tv_username);
        TextView tvPrice = (TextView) dialogView.findViewById(R.id.tv_price);
        TextView tvCall = (TextView) dialogView.findViewById(R.id.tv_call);
        // Clicks go to onClick in this activity, which reads the tag attached once details load.
        tvCall.setOnClickListener(this);
        TextView tvWait = (TextView) dialogView.findViewById(R.id.tv_wait);
        TextView tvIntro = (TextView) dialogView.findViewById(R.id.tv_intro);
        LinearLayout llLoading = (LinearLayout) dialogView.findViewById(R.id.ll_load);
        LinearLayout llNoResult = (LinearLayout) dialogView.findViewById(R.id.ll_no_result);
        ScrollView svContent = (ScrollView) dialogView.findViewById(R.id.sv_content);
        tvUserName.setText(username);
        if ("1".equals(onlineStatus)) {
            tvCall.setVisibility(View.VISIBLE);
            tvWait.setVisibility(View.GONE);
        } else {
            tvCall.setVisibility(View.GONE);
            tvWait.setVisibility(View.VISIBLE);
        }
        ImageLoader.getInstance().displayImage(imgAvatar, avatar, options);
        final SkillAdapter skillAdapter = new SkillAdapter(this, skills);
        gvSkill.setAdapter(skillAdapter);
        final Dialog dialog = new Dialog(this, R.style.CustomDialog);
        dialog.setContentView(dialogView);
        // Any touch on the dialog's root view closes it. Returning false lets the touch continue
        // to the view's other handling.
        dialogView.setOnTouchListener(new View.OnTouchListener() {//触摸时关闭对话框
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                return false;
            }
        });
        dialogView.findViewById(R.id.ll_call).setOnClickListener(this);
        dialog.show();
        // The counselor id and the stored token form the detail request; the loading panel stays
        // until it returns.
        String url = "https://api.counseling.example/v1/counseling/get-counselor-info?counselor_id="
                + counselorId + "&access-token=" + FileUtils.getShareString("token");
        HttpUtil.httpGet(url, null, new ResHandler<ConsultantDetailModule>() {
            @Override
            public void success(ConsultantDetailModule data) {
                // A null response, or a refusal without data (a counsellor no longer listed), shows
                // the "no result" panel and leaves the call button without a tag.
                if (data == null || data.getData() == null) {
                    llLoading.setVisibility(View.GONE);
                    svContent.setVisibility(View.GONE);
                    llNoResult.setVisibility(View.VISIBLE);
                } else {
                    skills.clear();
                    skills.addAll(data.getData().getAdvantage());
                    skillAdapter.notifyDataSetChanged();
                    tvIntro.setText(data.getData().getIntro());
                    float price = data.getData().getPrice();
                    // The price is shown per minute; for example, 1.5 becomes "1.5元/分".
                    tvPrice.setText(price + "元/分");
                    svContent.setVisibility(View.VISIBLE);
                    llLoading.setVisibility(View.GONE);
                    llNoResult.setVisibility(View.GONE);
                    // The keys here are the ones onClick reads for tv_call. The price is stored as
                    // a Float, and counselorId is read back with toString.
                    Map<String, Object> map = new HashMap<>();
                    map.put("imgAvatar", imgAvatar);
                    map.put("username", username);
                    map.put("price", price);
                    map.put("counselorId", counselorId);
                    //拨打时用于关闭对话框
                    map.put("dialog", dialog);
                    tvCall.setTag(map);
                }
            }
        });
    }
}
