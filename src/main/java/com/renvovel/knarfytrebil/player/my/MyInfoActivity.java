/*
 * Shows the signed-in user's profile and lets them edit it, upload a new avatar, change role, log
 * out or deregister. onCreate binds the rows, wires dialog callbacks that call updateUserInfo,
 * registers MyBroadcast and then calls getData. getData fetches the profile, fills the labels,
 * mirrors values into FileUtils and applies the server's per-row rules through hideLayout,
 * clickFalse and normalLayout. Each edit posts to the set-user endpoint; on success sex and role
 * labels are set directly, while other fields are broadcast and applied by MyBroadcast. The avatar
 * passes camera or gallery, then crop, Base64 upload and set-head, across onActivityResult request
 * codes 1, 2 and 3.
 */
package com.renvovel.knarfytrebil.player.my;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.BaseActivity;
import com.renvovel.knarfytrebil.player.consultation.SettingPasswordActivity;
import com.renvovel.knarfytrebil.player.dialog.CommonDialog;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.dialog.ModifyHeaderImageDialog;
import com.renvovel.knarfytrebil.player.dialog.RoleSelectDialog;
import com.renvovel.knarfytrebil.player.dialog.SexSelectDialog;
import com.renvovel.knarfytrebil.player.login.RegisterContractActivity;
import com.renvovel.knarfytrebil.player.module.HttpCommonModule;
import com.renvovel.knarfytrebil.player.module.my.CheckTokenModule;
import com.renvovel.knarfytrebil.player.module.my.MyModule;
import com.renvovel.knarfytrebil.player.third3.httpzoid.HttpResponse;
import com.renvovel.knarfytrebil.player.third3.httpzoid.NetworkError;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.PhotoUtils;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.renvovel.knarfytrebil.player.util.imageload.ImageLoaderUtil;
import com.renvovel.knarfytrebil.player.util.permission.RxPermissions;
import com.renvovel.knarfytrebil.player.websocket.DBManager;
import com.renvovel.knarfytrebil.player.websocket.MessageService;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * @Doc 我的个人信息页
 */
public class MyInfoActivity extends BaseActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener {
    //修改昵称
    private RelativeLayout modifyNicknameLayout = null;
    //修改密码
    private RelativeLayout modifyPasswordLayout = null;
    //选择角色
    private RelativeLayout roleLayout = null;
    //绑定账号
    private RelativeLayout bindAccountLayout = null;
    //推荐账号
    private RelativeLayout recommendAccountLayout = null;
    //头像区域
    private RelativeLayout headerLayout = null;
    //生日
    private RelativeLayout birthLayout = null;
    //性别
    private RelativeLayout sexLayout = null;
    //城市
    private RelativeLayout cityLayout = null;
    //城市select
    private TextView cityText;
    //选择城市返回
    private final int CITY_RESULT = 4;
    //修改密码返回码
    private final int MODIFY_PASSWORD = 5;
    //关联返回码
    private final int BINDEACCOUNT = 6;
    //头像
    private ImageView headerImage = null;
    //拍照或相册选择头像弹窗
    private ModifyHeaderImageDialog dialog = null;
    //性别选择弹窗
    private SexSelectDialog dialog2 = null;
    //角色选择弹窗
    private RoleSelectDialog roleSelectDialog = null;
    //裁剪后的图片
    private Uri cropPhotoUri = null;
    //拍照图片文件
    private File cameraFile = null;
    //昵称
    private TextView tvNickName;
    //角色
    private TextView tvRolename;
    //性别
    private TextView tvSex;
    //出生日期
    private TextView tvBirthday;
    //手机号
    private TextView tvMobile;
    //退出按钮
    private Button logout;
    //广播更新数据
    private MyBroadcast broadcast = new MyBroadcast();
    //等待框体
    private CustomWaitDialog customWaitDialog = null;

    /**
     * Deregister button; on confirm it sends a swapped role through logoutAccout rather than
     * updateUserInfo.
     */
    private Button logoutAccount;
    private RelativeLayout complainReport;
    /**
     * Role-change warning dialog, created on the first tap of the role row and reused for later
     * taps.
     */
    private CommonDialog commonDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        clearWindowBackground();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myinfo);
        pageName = "我的个人信息";


        modifyNicknameLayout = findViewById(R.id.modifyNicknameLayout);
        modifyPasswordLayout = findViewById(R.id.modifyPasswordLayout);
        roleLayout = findViewById(R.id.roleLayout);
        bindAccountLayout = findViewById(R.id.bindAccountLayout);
        recommendAccountLayout = findViewById(R.id.recommendAccountLayout);
        headerImage = findViewById(R.id.headerImage);
        // Shows the avatar cached in FileUtils at once; getData later replaces it with the
        // server's avatar.
        ImageLoaderUtil.getInstance().loadCircleImage(FileUtils.getHeadUrl(),headerImage,R.mipmap.common_default_avatar);
        headerLayout = findViewById(R.id.headerLayout);
        birthLayout = findViewById(R.id.birthLayout);
        sexLayout = findViewById(R.id.sexLayout);
        cityLayout = findViewById(R.id.cityLayout);
        cityText = findViewById(R.id.cityText);
        tvRolename = findViewById(R.id.tv_rolename);
        tvNickName = findViewById(R.id.tv_nickname);
        tvSex = findViewById(R.id.tv_sex);
        tvBirthday = findViewById(R.id.tv_birthday);
        tvMobile = findViewById(R.id.tv_mobile);
        logout = findViewById(R.id.logout);
        logoutAccount = findViewById(R.id.logout_account);

        complainReport = findViewById(R.id.complain);
        // The gallery callback passes 2 and the camera callback passes 1; doHandlerPhoto hands
        // these same numbers to PhotoUtils, and onActivityResult branches on them as request
        // codes.
        dialog = new ModifyHeaderImageDialog();
        dialog.setCallBack(new ModifyHeaderImageDialog.CallBack() {
            @Override
            public void onLocal() {
                doHandlerPhoto(2);
            }

            @Override
            public void onCamera() {
                doHandlerPhoto(1);
            }
        });
        dialog2 = new SexSelectDialog();
        dialog2.setCallBack(new SexSelectDialog.CallBack() {
            @Override
            public void confirm(int position) {
                // Position 0 is sent as "1" and any other position as "2", the same sex codes that
                // getData and MyBroadcast read back.
                updateUserInfo("sex", position == 0 ? "1" : "2");
            }
        });
        roleSelectDialog = new RoleSelectDialog();
        roleSelectDialog.setCallBack(new RoleSelectDialog.CallBack() {
            @Override
            public void confirm(int position) {
                // The picked position is itself the role code, so picking position 1 sends "1",
                // which getData shows as parent; re-picking the stored role sends nothing.
                if(!String.valueOf(position).equals(FileUtils.getRoleChoose())){
                    updateUserInfo("role_choose", String.valueOf(position));
                }
            }
        });

        complainReport.setOnClickListener(this);
        modifyNicknameLayout.setOnClickListener(this);
        modifyPasswordLayout.setOnClickListener(this);
        roleLayout.setOnClickListener(this);
        bindAccountLayout.setOnClickListener(this);
        recommendAccountLayout.setOnClickListener(this);
        headerLayout.setOnClickListener(this);
        birthLayout.setOnClickListener(this);
        sexLayout.setOnClickListener(this);
        cityLayout.setOnClickListener(this);
        logout.setOnClickListener(this);
        logoutAccount.setOnClickListener(this);

        // Listens for the user-info update action that updateUserInfo and the avatar upload send,
        // so their changes reach the labels via MyBroadcast.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.gracepay.action.update_userinfo");
        registerReceiver(broadcast, filter);

        // Must be created before getData, which calls show on it straight away.
        customWaitDialog = new CustomWaitDialog(this);
        getData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; removing either line breaks the other.
        unregisterReceiver(broadcast);
    }

    /**
     * Loads the profile with the stored token and refreshes the whole screen; also rerun after
     * account binding returns RESULT_OK and after changeRole. Each of success, error and failure
     * dismisses the wait dialog.
     */
    private void getData() {
        customWaitDialog.show();
        HttpUtil.httpGet("https://api.example/client2/v1/usercenter/get-info?access-token=" + FileUtils.getToken(), null, new ResHandler<MyModule>() {
            @Override
            public void success(MyModule data) {
                customWaitDialog.dismiss();
                // A null body only dismisses the dialog; a non-zero code shows the server message
                // and leaves every label as it was.
                if (null != data) {
                    if (data.getCode() == 0) {
                        ImageLoaderUtil.getInstance().loadCircleImage(data.getData().getAvatar(), headerImage,R.mipmap.head_default_round);
                        tvNickName.setText(data.getData().getNickname());
                        FileUtils.setNickname(data.getData().getNickname());
                        // Only "1" and "2" are handled; any other sex value leaves both the label
                        // and the dialog's checked state untouched.
                        if ("1".equals(data.getData().getSex())) {
                            tvSex.setText("男");
                            dialog2.setCheckMan(true);
                        } else if ("2".equals(data.getData().getSex())) {
                            tvSex.setText("女");
                            dialog2.setCheckMan(false);
                        }
                        // The server channel is compared with the stored "source"; only when they
                        // differ is it saved and a list-refresh broadcast sent, so repeated loads
                        // do not trigger refreshes.
                        if(!TextUtils.equals(data.getData().getChannel(),FileUtils.getShareString("source"))){
                            FileUtils.setShareString("source",data.getData().getChannel());
                            //渠道变化，通知刷新列表
                            sendBroadcast(new Intent("com.renvovel.consult.refresh.listdata"));
                        }
                        // Both "0" and an empty birthday count as not set.
                        if ("0".equals(data.getData().getBirthday()) || TextUtils.isEmpty(data.getData().getBirthday())) {
                            tvBirthday.setText("未设置");
                        } else {
                            tvBirthday.setText(data.getData().getBirthday());
                        }
                        // Stored before the labels are set because the role dialog callback
                        // compares new picks against this stored value.
                        FileUtils.setRoleChoose(data.getData().getRole_choose());
                        if ("1".equals(data.getData().getRole_choose())) {
                            tvRolename.setText("家长");
                            roleSelectDialog.setCheckParent(true);
                        } else if ("2".equals(data.getData().getRole_choose())) {
                            tvRolename.setText("学生");
                            roleSelectDialog.setCheckParent(false);
                        } else {
                            tvRolename.setText("未设置");
                        }

                        //0 默认正常 1：不可点击且无箭头 2：隐藏
                        if (data.getData().rules != null) {
                            // The order here must match itemIds and itemArrowIds index by index;
                            // for example rules.address sits at index 7, which is cityLayout and
                            // cityArrow. Value "1" keeps the row visible but disabled with no
                            // arrow, "2" hides it, and anything else, including null, restores it.
                            String[] str = new String[]{data.getData().rules.avatar,
                                    data.getData().rules.nickname,
                                    data.getData().rules.role_choose,
                                    data.getData().rules.relation,
                                    data.getData().rules.recommend,
                                    data.getData().rules.sex,
                                    data.getData().rules.birthday,
                                    data.getData().rules.address,
                                    data.getData().rules.mobile,
                                    data.getData().rules.password};
                            for (int i = 0; i < str.length; i++) {
                                if ("1".equals(str[i])) {
                                    clickFalse(i);
                                } else if ("2".equals(str[i])) {
                                    hideLayout(i);
                                } else {
                                    normalLayout(i);
                                }
                            }
                            //角色为3时隐藏角色选择
                            if("3".equals(FileUtils.getRoleChoose())){
                                // Runs after the rules loop so it overrides whatever
                                // rules.role_choose set for index 2; role "3" is also what
                                // logoutAccout sends for roles other than 1 and 2.
                                hideLayout(2);
                            }

                        }

                        String shareMobile = data.getData().getMobile();
                        FileUtils.setMobile(shareMobile);
                        tvMobile.setText(shareMobile);
                        if (!TextUtils.isEmpty(data.getData().getCity()))
                            cityText.setText(data.getData().getCity());
                        else
                            cityText.setText("未设置");
                        // Kept in a field so onClick can choose the password screen's mode. The
                        // layout must have a TextView as the second child of modifyPasswordLayout,
                        // or these casts fail.
                        check = data.getData().getCheck();
                        if (check == 1) {
                            ((TextView) modifyPasswordLayout.getChildAt(1)).setText("修改密码");
                        } else {
                            ((TextView) modifyPasswordLayout.getChildAt(1)).setText("设置密码");
                        }
                    } else {
                        ViewUtils.showMiddleToast(data.getMsg());
                    }
                }

            }

            @Override
            public void error(String e, HttpResponse response) {
                // The base handler runs first, then the wait dialog is dismissed, so a failed load
                // never leaves the dialog showing.
                super.error(e, response);
                customWaitDialog.dismiss();
            }

            @Override
            public void failure(NetworkError networkError) {
                super.failure(networkError);
                customWaitDialog.dismiss();
            }
        });
    }

    /**
     * Needs mounted external storage before asking for any permission. Type 2 asks only for
     * storage and opens the gallery; any other type asks for camera plus storage and takes a
     * picture. The last argument to PhotoUtils is the request code checked in onActivityResult,
     * and cameraFile is kept so the camera branch can crop it.
     */
    private void doHandlerPhoto(int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            ViewUtils.showMiddleToast("请插入存储卡");
            return;
        }
        if (type == 2) {
            RxPermissions rxPermissions = new RxPermissions(MyInfoActivity.this);
            rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE).
                    subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean aBoolean) {
                            if (aBoolean) {
                                PhotoUtils.openPic(MyInfoActivity.this, 2);
                            } else {
                                ViewUtils.showMiddleToast(getString(R.string.storage_toast));
                            }

                        }
                    });
        } else {
            RxPermissions rxPermissions = new RxPermissions(MyInfoActivity.this);
            rxPermissions.request(Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE).
                    subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean aBoolean) {
                            if (aBoolean) {
                                cameraFile = PhotoUtils.takePicture(MyInfoActivity.this, "publish.jpeg", 1);
                            } else {
                                ViewUtils.showMiddleToast(getString(R.string.camera_toast));
                            }

                        }
                    });
        }

    }

    /**
     * Opens the picker at today's date with this activity as listener; the zero-based Calendar
     * month is what DatePickerDialog expects, so it is passed unchanged.
     */
    public void updateBirth() {
        Calendar c = Calendar.getInstance(Locale.CHINA);
        int year = c.get(Calendar.YEAR); // 获取当前年份
        int month = c.get(Calendar.MONTH);// 获取当前月份
        int day = c.get(Calendar.DAY_OF_MONTH);// 获取当日期
        DatePickerDialog dialog = new DatePickerDialog(this, this, year, month, day);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.complain:
                Intent intent = new Intent(MyInfoActivity.this, RegisterContractActivity.class);
                intent.putExtra("PRIVACY_SERVICE", "complain");
                startActivity(intent);
                break;
            case R.id.modifyNicknameLayout:
                Intent modifyNicknameIntent = new Intent(MyInfoActivity.this, ModifyNicknameActivity.class);
                modifyNicknameIntent.putExtra("nickname", tvNickName.getText().toString().trim());
                startActivity(modifyNicknameIntent);
                break;
            case R.id.modifyPasswordLayout:
                Intent mPIntent = new Intent(MyInfoActivity.this, SettingPasswordActivity.class);
                // With check == 1 the password screen opens in modify mode, otherwise in set mode;
                // a result code of 2 from it closes this screen.
                if (check == 1) {
                    mPIntent.putExtra("modifyPassword", true);
                } else {
                    mPIntent.putExtra("setFromInfo", true);
                }
                startActivityForResult(mPIntent, MODIFY_PASSWORD);
                break;
            case R.id.roleLayout:
                // Role changes go through a confirmation first; the role dialog opens only on
                // confirm, and cancelling does nothing.
                if(commonDialog==null){
                    commonDialog=new CommonDialog();
                    commonDialog.setConfirmAndCancel("继续","取消");
                    commonDialog.setContent("切换用户角色将清除倾诉记录，是否继续？");
                    commonDialog.setCallBack(new CommonDialog.CallBack() {
                        @Override
                        public void confirm() {
                            roleSelectDialog.show(getSupportFragmentManager(), null);
                        }
                    });
                }
                commonDialog.show(getSupportFragmentManager(), null);
                break;
            // Both rows open the same screen under BINDEACCOUNT; only RESULT_OK reloads the
            // profile.
            case R.id.bindAccountLayout:
            case R.id.recommendAccountLayout:
                startActivityForResult(new Intent(MyInfoActivity.this, BindedAccountActivity.class), BINDEACCOUNT);
                break;
            case R.id.headerLayout:
                dialog.show(getSupportFragmentManager(), "headerLayout");
                break;
            case R.id.logout:
                // Logging out is local only: it clears stored data, tells the main "my" page to
                // refresh and closes this screen, with no server request.
                final CommonDialog dialog = new CommonDialog();
                dialog.setContent("是否退出当前账号？");
                dialog.setCallBack(new CommonDialog.CallBack() {
                    @SuppressLint("WrongConstant")
                    @Override
                    public void confirm() {
                        ViewUtils.showMiddleToast("退出成功");
                        FileUtils.logoutClearData();
                        sendBroadcast(new Intent("com.renvovel.action.refresh_my_main"));
                        finish();
                    }
                });
                dialog.show(getSupportFragmentManager(), null);
                break;
            case R.id.logout_account:
                final CommonDialog dialogA = new CommonDialog();
                dialogA.setContent("是否注销当前账号？");
                dialogA.setCallBack(new CommonDialog.CallBack() {
                    @SuppressLint("WrongConstant")
                    @Override
                    public void confirm() {
                        // Deregistering sends a swapped role: "1" becomes "2", "2" becomes "1",
                        // and anything else, including unset, becomes "3".
                        if(TextUtils.equals(FileUtils.getRoleChoose(),"1")){
                            logoutAccout("role_choose", "2");
                        }else if(TextUtils.equals(FileUtils.getRoleChoose(),"2")){
                            logoutAccout("role_choose", "1");
                        }else {
                            logoutAccout("role_choose", "3");
                        }
                    }
                });
                dialogA.show(getSupportFragmentManager(), null);
                break;
            case R.id.sexLayout:
                dialog2.show(getSupportFragmentManager(), null);
                break;
            case R.id.birthLayout:
                updateBirth();
                break;
            case R.id.cityLayout:
                startActivityForResult(new Intent(MyInfoActivity.this, CityActivity.class), CITY_RESULT);
                break;
            case R.id.backImage:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1://拍照回调
                //用户取消直接返回
                if (resultCode == RESULT_OK) {
                    if (cameraFile != null) {
                        // From Android M on, the photo is shared through FileProvider with the
                        // package name as authority; older versions use a plain file Uri. The
                        // returned Uri is kept in cropPhotoUri for the request-code-3 branch.
                        cropPhotoUri = PhotoUtils.cropImageUri(MyInfoActivity.this, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                        ? FileProvider.getUriForFile(MyInfoActivity.this, getPackageName(), cameraFile) : Uri.fromFile(cameraFile), null, 1, 1,
                                100, 100, 3);
                    } else {
                        ViewUtils.showMiddleToast("拍照异常，请重拍");
                    }
                }
                break;
            case 2://相册选取回调
                if (resultCode == RESULT_OK) {
                    // The picked image's Uri from the result intent is the crop source; cancelling
                    // skips cropping.
                    cropPhotoUri = PhotoUtils.cropImageUri(MyInfoActivity.this, data.getData(), null, 1, 1,
                            100, 100, 3);
                }
                break;
            case 3://裁剪回调
                // Needs the Uri saved by branch 1 or 2. The cropped bitmap is written to a file,
                // and that file is read back as a Base64 string for upload.
                if (resultCode == RESULT_OK && null != cropPhotoUri) {

                    Bitmap bitmap = PhotoUtils.getBitmapFromUri(cropPhotoUri, MyInfoActivity.this);
                    String str = FileUtils.storeImage(bitmap);
                    final String destStr = GetImageStr(str);

                    Map<String, Object> arg = new HashMap<>();
                    arg.put("imgFile", destStr);
                    arg.put("type", "0");
                    // Uploads with type "0". On success the returned url is shown at once, and the
                    // returned path is then posted to set-head. Only after set-head succeeds is a
                    // type 4 update broadcast; MyBroadcast has no case 4, so it does not change
                    // labels here.
                    HttpUtil.http("https://api.example/client2/v1/college/file-upload?access-token=" + FileUtils.getToken(), arg, new ResHandler<AvaterModule>() {
                        @Override
                        public void success(final AvaterModule data) {
                            if (data.getCode() != 0) {
                                ViewUtils.showMiddleToast(data.getMsg());
                            } else {
                                String url = data.getData().getUrl();
                                ImageLoaderUtil.getInstance().loadCircleImage(url, headerImage,R.mipmap.head_default_round);

                                Map<String, Object> arg = new HashMap<>();
                                arg.put("avatar", data.getData().getPath());
                                HttpUtil.http("https://api.example/client2/v1/usercenter/set-head?access-token=" + FileUtils.getToken(), arg, new ResHandler<HttpCommonModule>() {
                                    @Override
                                    public void success(HttpCommonModule data1) {
                                        if (data1.getCode() == 0) {
                                            ViewUtils.showMiddleToast("修改成功");
                                            Intent intent = new Intent("com.gracepay.action.update_userinfo");
                                            intent.putExtra("value", data.getData().getUrl());
                                            intent.putExtra("type", 4);
                                            sendBroadcast(intent);
                                        } else {
                                            ViewUtils.showMiddleToast(data1.getMsg());
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void complete() {

                        }
                    });
                }


                break;
            case CITY_RESULT:
                if (null != data) {
                    // Only a non-null intent is needed; its "city" extra is saved as the address,
                    // whatever the result code.
                    updateUserInfo("address", data.getStringExtra("city"));
                }
                break;
            case MODIFY_PASSWORD:
                // Result code 2 from the password screen closes this screen as well.
                if (resultCode == 2) {
                    finish();
                }
                break;
            case BINDEACCOUNT:
                if(resultCode==RESULT_OK){
                    getData();
                }
                break;
        }
    }

    /**
     * Reads the whole file into a buffer sized by available() and returns it Base64-encoded with
     * NO_WRAP, so the upload value is one line with no newlines.
     */
    public String GetImageStr(String fileName) {
        byte[] data = null;
        try {
            InputStream in = new FileInputStream(fileName);
            data = new byte[in.available()];
            in.read(data);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Base64.encodeToString(data, Base64.NO_WRAP);

    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        Calendar c = Calendar.getInstance(Locale.CHINA);

        Date currentDate = c.getTime();
        // 只保存早于当前时间的日期
        if (currentDate.after(calendar.getTime()))
        {
            updateUserInfo("birthday", new SimpleDateFormat(
                    "yyyy-MM-dd").format(calendar.getTime()));
        }
    }

    /**
     * Applies broadcast field updates to the labels: 0 nickname, 1 sex, 2 birthday, 3 city. These
     * match getMytype; a missing type (-1) or any other code is ignored.
     */
    private class MyBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra("type", -1);
            String value = intent.getStringExtra("value");
            switch (type) {
                case 0:
                    tvNickName.setText(value);
                    break;
                case 1:
                    // Only "1" shows male; every other value, including null, shows female.
                    tvSex.setText("1".equals(value) ? "男" : "女");
                    break;
                case 2:
                    tvBirthday.setText(value);
                    break;
                case 3:
                    cityText.setText(value);
                    break;
            }
        }
    }

    /**
     * Turns a set-user field name into the broadcast type MyBroadcast switches on; for example
     * "address" gives 3, so the city label updates. Unknown names give -1, which the receiver
     * ignores.
     */
    public int getMytype(String type) {
        if ("sex".equals(type)) {
            return 1;
        } else if ("birthday".equals(type)) {
            return 2;
        } else if ("address".equals(type)) {
            return 3;
        } else if ("role_choose".equals(type)) {
            return 8;
        }
        return -1;
    }

    /**
     * Posts one field change as content and type. On code 0, sex updates its label directly,
     * role_choose resets local chat state and refreshes the session, and every other field is
     * broadcast through getMytype so MyBroadcast updates its label. A non-zero code shows the
     * server message.
     */
    public void updateUserInfo(final String type, final String value) {
        Map<String, Object> arg = new HashMap<>();
        arg.put("content", value);
        arg.put("type", type);
        HttpUtil.http("https://api.example/client2/v1/usercenter/set-user?access-token=" + FileUtils.getToken(), arg, new ResHandler<HttpCommonModule>() {
            @Override
            public void success(HttpCommonModule data) {
                if (data.getCode() == 0) {
                    ViewUtils.showMiddleToast("保存成功");
                    switch (type) {
                        case "sex":
                            tvSex.setText("1".equals(value) ? "男" : "女");
                            break;
                        case "role_choose":
                            FileUtils.setRoleChoose(value);
                            // "0" shows unset, "2" student, and any other value, for example "3",
                            // shows parent.
                            if (!"0".equals(value)) {
                                tvRolename.setText("2".equals(value) ? "学生" : "家长");
                            } else {
                                tvRolename.setText("未设置");
                            }
                            //清除数据库所有数据
                            DBManager.getInstance(MyInfoActivity.this).deleteAll();
                            //重置本地id与sns id
                            FileUtils.setShareLong("local_id", 1L);
                            FileUtils.setShareLong("sns_id", 0L);

                            changeRole();
                            break;
                        default:
                            Intent intent = new Intent("com.gracepay.action.update_userinfo");
                            intent.putExtra("type", getMytype(type));
                            intent.putExtra("value", value);
                            sendBroadcast(intent);
                            break;
                    }
                } else {
                    ViewUtils.showMiddleToast(data.getMsg());
                }
            }

        });
    }

    /**
     * Sends the same set-user request as updateUserInfo, but on success it resets local chat
     * state, clears login data, asks the main "my" page to refresh and closes this screen. Only
     * type role_choose is acted on; a non-zero code shows the server message.
     */
    public void logoutAccout(final String type, final String value) {
        Map<String, Object> arg = new HashMap<>();
        arg.put("content", value);
        arg.put("type", type);
        HttpUtil.http("https://api.example/client2/v1/usercenter/set-user?access-token=" + FileUtils.getToken(), arg, new ResHandler<HttpCommonModule>() {
            @Override
            public void success(HttpCommonModule data) {
                if (data.getCode() == 0) {
                    switch (type) {
                        case "role_choose":
                            FileUtils.setRoleChoose(value);
                            if (!"0".equals(value)) {
                                tvRolename.setText("2".equals(value) ? "学生" : "家长");
                            } else {
                                tvRolename.setText("未设置");
                            }
                            //清除数据库所有数据
                            DBManager.getInstance(MyInfoActivity.this).deleteAll();
                            //重置本地id与sns id
                            FileUtils.setShareLong("local_id", 1L);
                            FileUtils.setShareLong("sns_id", 0L);

                            ViewUtils.showMiddleToast("注销成功");
                            FileUtils.logoutClearData();
                            sendBroadcast(new Intent("com.renvovel.action.refresh_my_main"));
                            finish();
                            break;
                    }
                } else {
                    ViewUtils.showMiddleToast(data.getMsg());
                }
            }

        });
    }

    /**
     * Index i here, in itemArrowIds and in the rules array built in getData all refer to the same
     * row, so entries must be added or reordered in all three together.
     */
    private int[] itemIds =
            {R.id.headerLayout,
                    R.id.modifyNicknameLayout,
                    R.id.roleLayout,
                    R.id.bindAccountLayout,
                    R.id.recommendAccountLayout,
                    R.id.sexLayout,
                    R.id.birthLayout,
                    R.id.cityLayout,
                    R.id.phoneNumberLayout,
                    R.id.modifyPasswordLayout};
    private int[] itemArrowIds =
            {R.id.headerImageArrow, R.id.nicknameArrow, R.id.roleArrow,
                    R.id.bindAccountArrow, R.id.recommendAccountArrow,
                    R.id.sexArrow, R.id.birthdayArrow,
                    R.id.cityArrow, R.id.mobileArrow,
                    R.id.modifyPasswordArrow};

    /**
     * Hides only the row; its arrow keeps its own visibility.
     */
    private void hideLayout(int i) {
        findViewById(itemIds[i]).setVisibility(View.GONE);
    }

    /**
     * Keeps the row visible but disabled and hides its arrow.
     */
    private void clickFalse(int i) {
        findViewById(itemIds[i]).setVisibility(View.VISIBLE);
        findViewById(itemIds[i]).setEnabled(false);
        findViewById(itemArrowIds[i]).setVisibility(View.GONE);
    }

    /**
     * Undoes both hideLayout and clickFalse, so a row can return to normal on a later getData.
     */
    private void normalLayout(int i) {
        findViewById(itemIds[i]).setVisibility(View.VISIBLE);
        findViewById(itemIds[i]).setEnabled(true);
        findViewById(itemArrowIds[i]).setVisibility(View.VISIBLE);
    }

    /**
     * Stays -1 until getData sets it, so a password-row tap before loading opens set mode.
     */
    private int check = -1;

    /**
     * Run after a role change: on code 0 with data it stores the new token, entrance flag, unread
     * count, source and role, then starts MessageService. getData reloads the screen on code 0
     * even when data is null.
     */
    private void changeRole() {
        HttpUtil.httpGet("https://api.example/client2/v1/user/check-token?access-token=" + FileUtils.getToken(), null, new ResHandler<CheckTokenModule>() {
            @Override
            public void success(CheckTokenModule data) {
                if (data.getCode() == 0) {
                    if (data.getData() != null) {
                        FileUtils.setToken(data.getData().getToken());
                        FileUtils.setIsEntrance(data.getData().getIs_entrance());
                        FileUtils.setUnRead(data.getData().getUnread());
                        FileUtils.setShareString("source",data.getData().getSource());
                        FileUtils.setRoleChoose(data.getData().getRole_choose());
                        startService(new Intent(MyInfoActivity.this, MessageService.class));
                    }
                    getData();

                } else {
                    ViewUtils.showMiddleToast(data.getMsg());
                }
            }
        });
    }

    /**
     * Upload result: url is what the avatar image loads, path is what set-head receives.
     */
    private class AvaterInfo {
        private String url;
        private String path;

        public String getUrl() {
            return url;
        }

        @Override
        public String toString() {
            return "AvaterInfo{" +
                    "url='" + url + '\'' +
                    ", path='" + path + '\'' +
                    '}';
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }
    }

    /**
     * Upload response type: adds the AvaterInfo data to the code and message from HttpCommonModule
     * that the upload handler checks.
     */
    private class AvaterModule extends HttpCommonModule {
        private AvaterInfo data;

        public AvaterInfo getData() {
            return data;
        }

        public void setData(AvaterInfo data) {
            this.data = data;
        }

    }

}
