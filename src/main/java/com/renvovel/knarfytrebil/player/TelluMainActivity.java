package com.renvovel.knarfytrebil.player;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import android.os.Build;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.ShareSDK;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renvovel.knarfytrebil.player.base.ShareBaseActivity;
import com.renvovel.knarfytrebil.player.classlive.ClassLiveMainFragment;
import com.renvovel.knarfytrebil.player.college.CollegeMainFragment;
import com.renvovel.knarfytrebil.player.consultation.ConsultationMainFragment;
import com.renvovel.knarfytrebil.player.dialog.CommonDialog;
import com.renvovel.knarfytrebil.player.http.download.ApkUpdateService;
import com.renvovel.knarfytrebil.player.jpush.TagAliasBean;
import com.renvovel.knarfytrebil.player.jpush.TagAliasOperatorHelper;
import com.renvovel.knarfytrebil.player.login.LoginActivity;
import com.renvovel.knarfytrebil.player.module.VersionInfo;
import com.renvovel.knarfytrebil.player.module.colleage.ScreeningConditions;
import com.renvovel.knarfytrebil.player.module.my.MyModule;
import com.renvovel.knarfytrebil.player.module.my.VersionModule;
import com.renvovel.knarfytrebil.player.my.AboutActivity;
import com.renvovel.knarfytrebil.player.my.AssistantActivity;
import com.renvovel.knarfytrebil.player.my.CollectActivity;
import com.renvovel.knarfytrebil.player.my.ConsultationLogActivity;
import com.renvovel.knarfytrebil.player.my.MyAccountActivity;
import com.renvovel.knarfytrebil.player.my.MyAttentActivity;
import com.renvovel.knarfytrebil.player.my.MyInfoActivity;
import com.renvovel.knarfytrebil.player.third3.httpzoid.HttpResponse;
import com.renvovel.knarfytrebil.player.third3.httpzoid.NetworkError;
import com.renvovel.knarfytrebil.player.util.AppUtils;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.renvovel.knarfytrebil.player.util.imageload.ImageLoaderUtil;
import com.renvovel.knarfytrebil.player.util.permission.RxPermissions;
import com.renvovel.knarfytrebil.player.websocket.DBManager;
import com.renvovel.knarfytrebil.player.websocket.MessageService;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class TelluMainActivity extends ShareBaseActivity implements View.OnClickListener, CollegeMainFragment.NewCollegeCallBack {

    private BottomNavigationView bottomNavigationView;
    private ConsultationMainFragment consultationMainFragment;
    private ClassLiveMainFragment classLiveMainFragment;
    private CollegeMainFragment collegeMainFragment;
    private FragmentManager fm;
    private DrawerLayout drawerLayout;
    private TextView tv_user_name;
    private ImageView head_image_view, ivMesagePrompt, my_consultation_mesage_prompt;
    private long lastBackPressedTime;
    private List<String> tags = new ArrayList<>();
    private View zhezhaoView, contentView, top_view, bottom_view, ll_menu_mycollection, ll_menu_attent;
    private TranslateAnimation downAnimation, upAnimation;
    private int titleImageHeight;
    private DBManager dbManager;
    private int preCheckId;
    private String jpushTag;
    private boolean isRequestInfoSuccess = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        clearWindowBackground();
        super.onCreate(savedInstanceState);
        checkVersion();
        dbManager = DBManager.getInstance(this);
        setContentView(R.layout.activity_tellu_main);
        initView();
        ImageLoaderUtil.getInstance().loadCircleImage(FileUtils.getHeadUrl(), head_image_view,
                R.mipmap.common_default_avatar);
        titleImageHeight = ViewUtils.Dp2Px(60);
        downAnimation = new TranslateAnimation(0, 0, 0, titleImageHeight);
        downAnimation.setDuration(200);
        upAnimation = new TranslateAnimation(0, 0, titleImageHeight, 0);
        upAnimation.setInterpolator(new BounceInterpolator());
        upAnimation.setDuration(200);
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // The content child is shifted right by the visible width of the drawer, so it
                // slides along with the drawer. For example, a 300 px drawer at offset 0.5 puts
                // its left edge at 150. Child 0 is the DrawerLayout content view.
                int left = (int) (drawerView.getMeasuredWidth() * slideOffset);
                contentView = drawerLayout.getChildAt(0);
                contentView.setLeft(left);
            }
        });
        // Returning false leaves the bottom navigation selection unchanged. Every refusal below
        // keeps the tab the user was already on.
        bottomNavigationView.setOnNavigationItemSelectedListener(item -> {
            // The class live tab needs a login. Without a token the login screen opens and the tab
            // does not switch.
            if(item.getItemId() == R.id.classlive&& TextUtils.isEmpty(FileUtils.getToken())) {
                showLoginDialog();
                return false;
            }
            // preCheckId is the tab that was selected before this one. Its fragment is hidden
            // before the new one is shown, so only one tab fragment is visible at a time.
            String fragmentName = getFragmentName(preCheckId);
            if (fragmentName == null) {
                return false;
            }
            setBottomNavigationViewIcon(preCheckId, false);
            setBottomNavigationViewIcon(item.getItemId(), true);
            // This must be updated before the next selection, or the wrong fragment is hidden on
            // the following switch.
            preCheckId = item.getItemId();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            Fragment mContent = fm.findFragmentByTag(fragmentName);
            if (mContent != null) {
                fragmentTransaction.hide(mContent);
            }
            // Each tab fragment is added only once, tagged with its simple class name, and is only
            // shown or hidden after that. Its state therefore survives tab switches.
            switch (item.getItemId()) {
                case R.id.consultation:
                    if (consultationMainFragment == null) {
                        consultationMainFragment = new ConsultationMainFragment();
                        fragmentTransaction.add(R.id.content, consultationMainFragment, ConsultationMainFragment.class.getSimpleName());
                    } else {
                        // After recreation the fragment manager holds the restored instances under
                        // the same tags. Looking them up by tag makes show() act on the instance
                        // the manager actually knows.
                        if (savedInstanceState != null) {
                            consultationMainFragment = (ConsultationMainFragment) fm.findFragmentByTag(ConsultationMainFragment.class.getSimpleName());
                        }
                        fragmentTransaction.show(consultationMainFragment);
                    }
                    // commitAllowingStateLoss lets the switch go through even after the activity
                    // state has been saved. In that case the change may not survive a recreation.
                    fragmentTransaction.commitAllowingStateLoss();
                    return true;
                case R.id.classlive:
                    if (classLiveMainFragment == null) {
                        classLiveMainFragment = new ClassLiveMainFragment();
                        fragmentTransaction.add(R.id.content, classLiveMainFragment, ClassLiveMainFragment.class.getSimpleName());
                    } else {
                        if (savedInstanceState != null) {
                            classLiveMainFragment = (ClassLiveMainFragment) fm.findFragmentByTag(ClassLiveMainFragment.class.getSimpleName());
                        }
                        fragmentTransaction.show(classLiveMainFragment);
                    }
                    fragmentTransaction.commitAllowingStateLoss();
                    return true;
                case R.id.college:
                    if (collegeMainFragment == null) {
                        collegeMainFragment = new CollegeMainFragment();
                        fragmentTransaction.add(R.id.content, collegeMainFragment, CollegeMainFragment.class.getSimpleName());
                    } else {
                        if (savedInstanceState != null) {
                            collegeMainFragment = (CollegeMainFragment) fm.findFragmentByTag(CollegeMainFragment.class.getSimpleName());
                        }
                        fragmentTransaction.show(collegeMainFragment);
                    }
                    fragmentTransaction.commitAllowingStateLoss();
                    return true;
            }
            return false;
        });
        // The first tab is added directly unless the fragment manager restored it, and preCheckId
        // is set to the tab showing so that the first user switch hides it. fm is assigned only
        // here, so no selection may reach the listener before this line.
        fm = getSupportFragmentManager();
        consultationMainFragment = (ConsultationMainFragment) fm.findFragmentByTag(ConsultationMainFragment.class.getSimpleName());
        classLiveMainFragment = (ClassLiveMainFragment) fm.findFragmentByTag(ClassLiveMainFragment.class.getSimpleName());
        collegeMainFragment = (CollegeMainFragment) fm.findFragmentByTag(CollegeMainFragment.class.getSimpleName());
        if (consultationMainFragment == null) {
            consultationMainFragment = new ConsultationMainFragment();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.add(R.id.content, consultationMainFragment, ConsultationMainFragment.class.getSimpleName()).commit();
        }
        preCheckId = R.id.consultation;
        if (classLiveMainFragment != null && !classLiveMainFragment.isHidden()) {
            preCheckId = R.id.classlive;
        } else if (collegeMainFragment != null && !collegeMainFragment.isHidden()) {
            preCheckId = R.id.college;
        }
        zhezhaoView = new View(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renvovel.consult.MesagePrompt");
        intentFilter.addAction("com.renvovel.consult.NEW_CHAT_MESSAGE");
        intentFilter.addAction("com.renvovel.action.refresh_my_main");
        intentFilter.addAction("com.renvovel.consult.MESSAGE_REFRESH");
        intentFilter.addAction("com.gracepay.action.update_userinfo");
        // The receiver is not exported, so only broadcasts from this app are delivered. It must
        // stay paired with the unregister call in onDestroy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(refreshMyMain, intentFilter, Context.RECEIVER_NOT_EXPORTED); else registerReceiver(refreshMyMain, intentFilter);
        // Both ShareSDK timeouts are in milliseconds, 20000 being 20 seconds.
        ShareSDK.setConnTimeout(20000);
        ShareSDK.setReadTimeout(20000);
        getData();
    }

    /**
     * This swaps the selected or plain icon for one of the three tabs. Ids not in the menu, or not
     * one of these tabs, are ignored.
     */
    private void setBottomNavigationViewIcon(int id,boolean isSelect){
        MenuItem menuItem= bottomNavigationView.getMenu().findItem(id);
        if (menuItem!=null) {
            switch (id) {
                case R.id.consultation:
                    menuItem.setIcon(isSelect ?R.mipmap.tab_tell_selected :R.mipmap.tab_tell);
                    break;
                case R.id.classlive:
                    menuItem.setIcon(isSelect ?R.mipmap.tab_class_selected :R.mipmap.tab_class);
                    break;
                case R.id.college:
                    menuItem.setIcon(isSelect ?R.mipmap.tab_college_selected :R.mipmap.tab_college);
                    break;
            }
        }
    }

    private void initView() {
        bottomNavigationView = (BottomNavigationView) findViewById(R.id.bottomNavigationView);
        // A null tint list keeps the icons in their drawn colors. Selection is then shown only by
        // swapping the mipmaps in setBottomNavigationViewIcon.
        bottomNavigationView.setItemIconTintList(null);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        tv_user_name = (TextView) findViewById(R.id.tv_user_name);
        head_image_view = (ImageView) findViewById(R.id.head_image_view);
        ivMesagePrompt = (ImageView) findViewById(R.id.ivMesagePrompt);
        my_consultation_mesage_prompt = (ImageView) findViewById(R.id.my_consultation_mesage_prompt);
        ll_menu_mycollection = findViewById(R.id.ll_menu_mycollection);
        ll_menu_attent = findViewById(R.id.ll_menu_attent);
        top_view = findViewById(R.id.top_view);
        bottom_view = findViewById(R.id.bottom_view);
        // The guide is shown only while the stored flag is not 1. The flag is written as soon as
        // the guide appears, so leaving before finishing it still prevents it from appearing
        // again.
        if (FileUtils.getShareInt("isFirstInstall") != 1) {
            rl_guide = LayoutInflater.from(this).inflate(R.layout.layout_tellumain_guide, null);
            drawerLayout.addView(rl_guide);
            // The drawer stays locked closed while the guide overlays the screen. It is unlocked
            // only when the guide is removed.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            FileUtils.setShareInt("isFirstInstall", 1);
            FileUtils.setShareInt("isFirstCloudLogin", 1);
            iv_guide1 = rl_guide.findViewById(R.id.iv_guide1);
            iv_guide2 = rl_guide.findViewById(R.id.iv_guide2);
            iv_guide4 = rl_guide.findViewById(R.id.iv_guide4);
            language_prompt_01 = rl_guide.findViewById(R.id.language_prompt_01);
            language_prompt_02 = rl_guide.findViewById(R.id.language_prompt_02);
            tell_guide_button_01 = (TextView) rl_guide.findViewById(R.id.tell_guide_button_01);
            iv_guide1.setVisibility(View.VISIBLE);
            iv_guide2.setVisibility(View.VISIBLE);
            language_prompt_01.setVisibility(View.VISIBLE);
            tell_guide_button_01.setVisibility(View.VISIBLE);
            tell_guide_button_01.setText("朕懂了");
            // INVISIBLE rather than GONE keeps these views laid out. language_prompt_02 then has a
            // real height when step two positions it.
            iv_guide4.setVisibility(View.INVISIBLE);
            language_prompt_02.setVisibility(View.INVISIBLE);
            rl_guide.setOnClickListener(v -> {
                // The first tap moves to step two. Any tap after that removes the guide and
                // unlocks the drawer.
                if (iv_guide4.getVisibility() != View.VISIBLE) {
                    float[] location = new float[2];
                    consultationMainFragment.getViewPostion(location);
                    iv_guide4.setX(location[0]);
                    iv_guide4.setY(location[1]);
                    // The prompt is placed above the highlighted spot by its own height plus a 15
                    // dp gap.
                    language_prompt_02.setY(location[1] - language_prompt_02.getHeight() - ViewUtils.Dp2Px(15));
                    language_prompt_01.setVisibility(View.INVISIBLE);
                    iv_guide1.setVisibility(View.INVISIBLE);
                    iv_guide2.setVisibility(View.INVISIBLE);
                    iv_guide4.setVisibility(View.VISIBLE);
                    language_prompt_02.setVisibility(View.VISIBLE);
                    tell_guide_button_01.setText("准奏");
                } else {
                    drawerLayout.removeView(rl_guide);
                    consultationMainFragment.clearuideCache();
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }
            });
        }
    }

    /**
     * A single overlay view is reused. It must be removed through cancelZhezhao before it is added
     * again, because adding a view that already has a parent throws.
     */
    @Override
    public void zhezhao() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Dark grey at 60 percent alpha dims the bottom navigation underneath it.
        zhezhaoView.setBackgroundColor(0xFF232323);
        zhezhaoView.setAlpha(0.6f);
        bottomNavigationView.addView(zhezhaoView, layoutParams);
    }

    @Override
    public void cancelZhezhao() {
        bottomNavigationView.removeView(zhezhaoView);
    }

    /**
     * Entries tied to the account check the token first; an empty or null token opens the login
     * screen instead. About and share work without a login.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_image_view:
            case R.id.tv_user_name:
                if (TextUtils.isEmpty(FileUtils.getToken())) {
                    showLoginDialog();
                } else {
                    startActivity(new Intent(this, MyInfoActivity.class));
                }
                break;
            case R.id.ll_menu_mytalk:
                if (TextUtils.isEmpty(FileUtils.getToken())) {
                    showLoginDialog();
                } else {
                    startActivity(new Intent(this, ConsultationLogActivity.class));
                }
                break;
            case R.id.ll_menu_myaccount:
                if (TextUtils.isEmpty(FileUtils.getToken())) {
                    showLoginDialog();
                } else {
                    startActivity(new Intent(this, MyAccountActivity.class));
                }
                break;
            case R.id.ll_menu_mycollection:
                if (TextUtils.isEmpty(FileUtils.getToken())) {
                    showLoginDialog();
                } else {
                    startActivity(new Intent(this, CollectActivity.class));
                }
                break;
            case R.id.ll_menu_attent:
                if (TextUtils.isEmpty(FileUtils.getToken())) {
                    showLoginDialog();
                } else {
                    startActivity(new Intent(this, MyAttentActivity.class));
                }
                break;
            case R.id.ll_menu_aboutus:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.ll_menu_feedback:
                if (TextUtils.isEmpty(FileUtils.getToken())) {
                    showLoginDialog();
                } else {
                    Intent intent1 = new Intent(this, AssistantActivity.class);
                    // The assistant screen is told whether the new message dot was showing. The
                    // dot is then cleared, because the user is now looking at the messages.
                    intent1.putExtra("hasNewMessage", ivMesagePrompt.getVisibility() == View.VISIBLE);
                    startActivity(intent1);
                    ivMesagePrompt.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.ll_menu_share:
                // These inherited share fields must be set before showShareDialog, which reads
                // them.
                share_url = "https://a.app.qq.com/o/simple.jsp?pkgname=com.renvovel.knarfytrebil.player#";
                share_title = "小冤家用户端";
                share_image = "https://s1.app.example/avatar/default/app_logo.png";
                share_top_title = "小冤家";
                showShareDialog();
                break;
        }
    }

    /**
     * Returns the tag each tab fragment is added under. Any other id gives null, and the selection
     * listener treats that as a refused switch.
     */
    public String getFragmentName(int id) {
        switch (id) {
            case R.id.consultation:
                return ConsultationMainFragment.class.getSimpleName();
            case R.id.classlive:
                return ClassLiveMainFragment.class.getSimpleName();
            case R.id.college:
                return CollegeMainFragment.class.getSimpleName();
        }
        return null;
    }


    @Override
    public void onBackPressed() {
        // The college fragment consumes the back press while it can navigate back itself.
        if (collegeMainFragment != null && collegeMainFragment.isCanBack()) {
            collegeMainFragment.goBack();
        } else {
            // Exit needs a second press within 3000 ms of the first. lastBackPressedTime starts at
            // 0, so the first press always shows the toast.
            if ((System.currentTimeMillis() - lastBackPressedTime) < 3000) {
                super.onBackPressed();
            } else {
                Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
                lastBackPressedTime = System.currentTimeMillis();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        JPushInterface.resumePush(getApplicationContext());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Every time this screen starts, all notifications posted by the app are cleared.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        // Role "1" gets the bottom tabs and the collection and attention menu entries. Every other
        // role is moved to the consultation tab and has the tabs hidden.
        if ("1".equals(FileUtils.getRoleChoose())) {
            bottomNavigationView.setVisibility(View.VISIBLE);
            ll_menu_mycollection.setVisibility(View.VISIBLE);
            ll_menu_attent.setVisibility(View.VISIBLE);
            top_view.setVisibility(View.GONE);
            bottom_view.setVisibility(View.GONE);
        } else {
            // The consultation tab is selected before the navigation is hidden. The selection
            // listener still swaps the fragment, so no other tab stays on screen.
            if(bottomNavigationView.getSelectedItemId()!=R.id.consultation) {
                bottomNavigationView.setSelectedItemId(R.id.consultation);
            }
            bottomNavigationView.setVisibility(View.GONE);
            ll_menu_mycollection.setVisibility(View.GONE);
            ll_menu_attent.setVisibility(View.GONE);
            top_view.setVisibility(View.VISIBLE);
            bottom_view.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(FileUtils.getToken())) {
            JPushInterface.resumePush(getApplicationContext());
        } else {
            ivMesagePrompt.setVisibility(View.INVISIBLE);
        }
        judgeMesagePromptNum();
        // The user info request is retried on each start for as long as the last attempt failed.
        if(!isRequestInfoSuccess) getData();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(refreshMyMain);
        JPushInterface.stopPush(PlayApplication.getContext());
        super.onDestroy();
    }

    @Override
    public void showLoginDialog() {
        startActivity(new Intent(this, LoginActivity.class));
    }

    @Override
    public void menuToggle() {
        drawerLayout.openDrawer(Gravity.LEFT);
    }

    public ScreeningConditions screeningConditions; // 学院里筛选条件

    @Override
    public void setFilter(ScreeningConditions screeningConditions) {
        this.screeningConditions = screeningConditions;
    }

    @Override
    public ScreeningConditions getFilter() {
        // Created lazily, so callers never receive null.
        if (screeningConditions == null) {
            screeningConditions = new ScreeningConditions();
        }
        return screeningConditions;
    }

    @Override
    public void naVigationIsShow(boolean isShow) {
        if (isShow) bottomNavigationView.setVisibility(View.VISIBLE);
        else bottomNavigationView.setVisibility(View.GONE);
    }

    private void checkVersion() {
        String versionUrl = "https://api.app.example/client2/v2/site/version";
        HttpUtil.httpGet(versionUrl, null, new ResHandler<VersionModule>() {
            @Override
            public void success(VersionModule json) {
                // A prompt appears only for a code of 0 and a server version code above 79.
                if (json.getCode() == 0) {
                    VersionInfo data = json.getData();
                    if (79 < data.getVersioncode()) {
                        CommonDialog commonDialog = new CommonDialog();
                        // A forced update has no cancel button and cannot be dismissed. Otherwise
                        // the dialog offers both buttons and can be cancelled.
                        if (data.getForceupdate() == 1) {
                            commonDialog.setContent("重要升级，请更新后使用");
                            commonDialog.setConfirmAndCancel("立即更新", null);
                            commonDialog.setCancelable(false);
                        } else {
                            commonDialog.setContent("最新版本已更新，是否立即更新");
                            commonDialog.setConfirmAndCancel("确定", "取消");
                            commonDialog.setCancelable(true);
                        }
                        commonDialog.setCallBack((CommonDialog.CallBack) () -> {
                            RxPermissions rxPermission = new RxPermissions(TelluMainActivity.this);
                            rxPermission.request(Manifest.permission.INSTALL_PACKAGES).subscribe(new Consumer<Boolean>() {
                                @Override
                                public void accept(Boolean granted) {
                                    // 更新apk
                                    Intent intent = new Intent(TelluMainActivity.this, ApkUpdateService.class);
                                    // The update service receives the file name from the version
                                    // response.
                                    intent.putExtra("REQUEST_URL_DATA", data.getFilename());
                                    startService(intent);
                                }
                            });
                        });
                        commonDialog.show(getSupportFragmentManager(), null);
                    }
                }
            }

            @Override
            public void complete() {

            }
        });
    }

    private BroadcastReceiver refreshMyMain = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.renvovel.consult.MesagePrompt":
                    // The dot shows only for a logged-in user while the assistant screen is not in
                    // the foreground. In every other case it is hidden.
                    if (!AppUtils.isForeground(TelluMainActivity.this, AssistantActivity.class.getName()) && !TextUtils.isEmpty(FileUtils.getToken())) {
                        ivMesagePrompt.setVisibility(View.VISIBLE);
                    } else {
                        ivMesagePrompt.setVisibility(View.INVISIBLE);
                    }
                    break;
                case "com.renvovel.action.refresh_my_main":
                    getData();
                    if (collegeMainFragment != null) {
                        collegeMainFragment.refreshFragment();
                    }
                    judgeMesagePromptNum();
                    break;
                case "com.renvovel.consult.MESSAGE_REFRESH":
                    judgeMesagePromptNum();
                    break;
                case "com.renvovel.consult.NEW_CHAT_MESSAGE":
                    my_consultation_mesage_prompt.setVisibility(View.VISIBLE);
                    // The unread flag is stored as the string "1"; judgeMesagePromptNum writes "0"
                    // when nothing is unread.
                    FileUtils.setUnRead("1");
                    setFragmentMesagePrompt();
                    break;
                case "com.gracepay.action.update_userinfo":
                    // A missing type defaults to -1, which matches none of the cases below.
                    int type = intent.getIntExtra("type", -1);
                    String value = intent.getStringExtra("value");
                    // type 0: nickname, 4: avatar, 5: reload user info
                    if (type == 0)
                        tv_user_name.setText(value);
                    if (type == 4) {
                        FileUtils.setHeadUrl(value);
                        ImageLoaderUtil.getInstance().loadCircleBorderImage(value, head_image_view, R.mipmap.common_default_avatar, 1, 0xFFFFAD4C);
                        setFragmentHeadImage();
                    }
                    if (type == 5) {
                        getData();
                    }
                    break;
            }
        }
    };

    /**
     * Each tag request carries a new sequence number. Since sequence starts at 1, the first
     * request uses 2.
     */
    public void setTag() {
        Set<String> tag = new LinkedHashSet<>();
        // jpushTag stays null until a user info request succeeds. The set then holds null, which
        // LinkedHashSet accepts.
        tag.add(jpushTag);
        sequence++;
        TagAliasBean tagAlias = new TagAliasBean();
        tagAlias.setAction(TagAliasOperatorHelper.ACTION_SET);
        tagAlias.setTags(tag);
        TagAliasOperatorHelper.getInstance().handleAction(getApplicationContext(), sequence, tagAlias);
    }

    public void cancelTag() {
        Set<String> tag = new LinkedHashSet<>();
        tag.add(jpushTag);
        sequence++;
        TagAliasBean tagAlias = new TagAliasBean();
        tagAlias.setAction(TagAliasOperatorHelper.ACTION_DELETE);
        tagAlias.setTags(tag);
        TagAliasOperatorHelper.getInstance().handleAction(getApplicationContext(), sequence, tagAlias);
    }

    int sequence = 1;

    private void getData() {
        String token = FileUtils.getToken();
        // Only a null token takes the logged-out branch. Any other token, including an empty one,
        // is sent with the request.
        if (token != null) {
            HttpUtil.httpGet("https://api.app.example/client2/v1/usercenter/get-info?access-token=" + token, null, new ResHandler<MyModule>() {

                @Override
                public void failure(NetworkError error) {
                    super.failure(error);
                    // Leaving this false makes onStart retry the request.
                    isRequestInfoSuccess = false;
                }

                @Override
                public void error(String msg, HttpResponse response) {
                    super.error(msg, response);
                    isRequestInfoSuccess = false;
                }

                @Override
                public void success(MyModule myModule) {
                    // This is set to true even when the response code is not 0, so a rejected
                    // request is not retried by onStart.
                    isRequestInfoSuccess = true;
                    if (myModule.getCode() == 0) {
                        FileUtils.setHeadUrl(myModule.getData().getAvatar());
                        ImageLoaderUtil.getInstance().loadCircleBorderImage(myModule.getData().getAvatar(), head_image_view, R.mipmap.common_default_avatar, 1, 0xFFFFAD4C);
                        setFragmentHeadImage();
                        // An empty nickname shows an underlined placeholder across the whole text.
                        // The stored nickname is then left as it was.
                        if (TextUtils.isEmpty(myModule.getData().getNickname())) {
                            SpannableString spannableString = new SpannableString("编辑昵称");
                            UnderlineSpan underlineSpan = new UnderlineSpan();
                            spannableString.setSpan(underlineSpan, 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            tv_user_name.setText(spannableString);
                        } else {
                            tv_user_name.setText(myModule.getData().getNickname());
                            FileUtils.setNickname(myModule.getData().getNickname());
                        }
                        tags.clear();
                        tags.add(myModule.getData().getPushtag());
                        // The chat service and push are started only after the user info has
                        // loaded.
                        startService(new Intent(TelluMainActivity.this, MessageService.class));   // 启动聊天的service
                        JPushInterface.resumePush(getApplicationContext());
                        // jpushTag must be assigned before setTag runs, because setTag reads the
                        // field.
                        jpushTag = myModule.getData().getPushtag();
                        setTag();
                    } else {
                        ViewUtils.showMiddleToast(myModule.getMsg());
                    }
                }
            });
        } else {
            // Logging out clears the locally stored messages and the push tag, and resets the
            // avatar to the default image.
            dbManager.deleteAll();
            cancelTag();
            FileUtils.setHeadUrl(null);
            ImageLoaderUtil.getInstance().loadCircleBorderImage(null, head_image_view, R.mipmap.common_default_avatar, 1, 0xFFFFAD4C);
            SpannableString spannableString = new SpannableString("请登录");
            UnderlineSpan underlineSpan = new UnderlineSpan();
            spannableString.setSpan(underlineSpan, 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            tv_user_name.setText(spannableString);
            setFragmentHeadImage();
        }
    }

    /**
     * Only tab fragments that have already been created are updated.
     */
    public void setFragmentHeadImage() {
        if (consultationMainFragment != null) {
            consultationMainFragment.setMenuHeadImage();
        }
        if (classLiveMainFragment != null) {
            classLiveMainFragment.setMenuHeadImage();
        }
        if (collegeMainFragment != null) {
            collegeMainFragment.setMenuHeadImage();
        }
    }

    private void judgeMesagePromptNum() {
        // The dot is shown only for a logged-in user who has at least one unread message in the
        // local database.
        if (!TextUtils.isEmpty(FileUtils.getToken()) && dbManager.getCountUnreadMsg().size() > 0) {
            my_consultation_mesage_prompt.setVisibility(View.VISIBLE);
            FileUtils.setUnRead("1");
        } else {
            // With no token, the local messages are deleted so a later user does not see them.
            if (TextUtils.isEmpty(FileUtils.getToken())) {
                dbManager.deleteAll();
            }
            my_consultation_mesage_prompt.setVisibility(View.INVISIBLE);
            // The flag is kept in step with the dot; it is "1" while shown and "0" while hidden.
            FileUtils.setUnRead("0");
        }
        // Each tab fragment that has already been created is then told to refresh its own prompt.
        setFragmentMesagePrompt();
    }

    private void setFragmentMesagePrompt() {
        if (consultationMainFragment != null) {
            consultationMainFragment.setMessagePrompt();
        }
        if (classLiveMainFragment != null) {
            classLiveMainFragment.setMessagePrompt();
        }
        if (collegeMainFragment != null) {
            collegeMainFragment.setMessagePrompt();
        }
    }

    // 新人引导
    private View rl_guide, iv_guide1, iv_guide2, iv_guide4, language_prompt_01, language_prompt_02;
    private TextView tell_guide_button_01;

}
