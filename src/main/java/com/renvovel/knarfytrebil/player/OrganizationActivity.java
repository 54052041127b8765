/*
 * Drives the app's main screen: a side drawer with the user's avatar and nickname, a looping fade
 * animation of paired face and text images, and entry points to the profile, login and random
 * matching screens. onCreate first checks the server's version, which can lead through
 * showUpdateDialog and apkUpdate to MyTask, which downloads the package from APK_URL into apkFile
 * and hands it to the installer. getData loads the profile with the saved token and is rerun by
 * onResume after a failed load and by the refresh broadcast. The animation reads the images and
 * texts arrays, so initArray must fill them before initAnimation starts.
 */
package com.renvovel.knarfytrebil.player;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;

import com.renvovel.knarfytrebil.player.base.BaseActivity;
import com.renvovel.knarfytrebil.player.consultation.matchanimation.RandomMatchActivity;
import com.renvovel.knarfytrebil.player.login.LoginActivity;
import com.renvovel.knarfytrebil.player.module.VersionInfo;
import com.renvovel.knarfytrebil.player.module.my.MyModule;
import com.renvovel.knarfytrebil.player.module.my.VersionModule;
import com.renvovel.knarfytrebil.player.my.MyInfoActivity;
import com.renvovel.knarfytrebil.player.third3.httpzoid.HttpResponse;
import com.renvovel.knarfytrebil.player.third3.httpzoid.NetworkError;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.renvovel.knarfytrebil.player.util.imageload.ImageLoaderUtil;
import com.renvovel.knarfytrebil.player.util.permission.RxPermissions;
import com.renvovel.knarfytrebil.player.websocket.MessageService;
import com.mob.mobapm.instrumentation.MobInstrumented;
import com.mob.mobapm.proxy.URLConnectionInstrumentation;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class OrganizationActivity extends BaseActivity implements View.OnClickListener {

    private DrawerLayout drawerLayout;
    private ImageView head_image_view;
    private TextView tv_user_name;
    private ImageView faceImage;
    private ImageView textImage;
    /**
     * Time of the last back press that showed the exit toast; it starts at 0, so the first press
     * always shows the toast.
     */
    private long lastBackPressedTime;
    private ImageButton menuImageButton;
    /**
     * Resource ids of the faces: index 0 is img_people and indexes 1 to 25 are img_1 to img_25,
     * paired by index with texts.
     */
    private int[] images;
    private int[] texts;
    /**
     * Indexes that the animation never picks unless the chosen role is "1".
     */
    private List<Integer> parentsTextIndex;
    private RelativeLayout faceWrapper;
    private ProgressDialog downloadDialog;
    private LinearLayout contentView;
    /**
     * Package path taken from the version response; MyTask resolves it through HttpUtil before
     * downloading.
     */
    private String APK_URL;
    private MyTask myTask;
    /**
     * Set by MyTask to the downloaded file, or to null when the download fails, so that
     * onPostExecute can tell whether there is anything to install.
     */
    private File apkFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before the layout is set; its success callback only uses the dialog builder and
        // fields, not views.
        checkVersion();
        setContentView(R.layout.activity_organization);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        head_image_view = (ImageView) findViewById(R.id.head_image_view);
        tv_user_name = (TextView) findViewById(R.id.tv_user_name);
        faceWrapper = (RelativeLayout) findViewById(R.id.faceWrapper);
        faceImage = (ImageView) findViewById(R.id.faceImage);
        textImage = (ImageView) findViewById(R.id.textImage);
        menuImageButton = (ImageButton) findViewById(R.id.menuImageButton);
        // Moves the main content along with the drawer so the drawer pushes the content instead of
        // covering it.
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener(){
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                int drawerViewWidth = drawerView.getMeasuredWidth();
                // The content's left edge follows the open fraction: a 300-pixel drawer at offset
                // 0.5 puts the content at 150. The first child of drawerLayout must be a
                // LinearLayout for the cast below.
                int currentContentLeft = (int) (drawerViewWidth * slideOffset);
                contentView = (LinearLayout) drawerLayout.getChildAt(0);
                contentView.setLeft(currentContentLeft);
            }
        });

        getData();
        // getData runs before this list is built, which is harmless because only the animation
        // reads it.
        parentsTextIndex = new ArrayList<Integer>() {{
            add(3);
            add(4);
            add(5);
            add(6);
            add(10);
            add(11);
            add(14);
            add(15);
            add(22);
        }};
        // Must come before initAnimation, whose first step reads images[0] and texts[0].
        initArray();
        initAnimation();
        startService(new Intent(this, MessageService.class));

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renvovel.action.refresh_my_main");
        // Unregistered in onDestroy; the same action is sent both on login and on logout, so the
        // receiver checks the token.
        registerReceiver(unAuthReceiver, intentFilter);
    }

    /**
     * Starts true, so the first onResume does not repeat the load begun in onCreate; any failed or
     * skipped load sets it false so the next resume retries.
     */
    private boolean isRequestInfoSuccess = true;

    @Override
    protected void onResume() {
        super.onResume();
        if(!isRequestInfoSuccess){
            getData();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(unAuthReceiver);
    }

    private BroadcastReceiver unAuthReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Logins send this refresh too, with their new token saved: only a refresh without a
            // token (signed out) clears the user's data.
            if (TextUtils.isEmpty(FileUtils.getToken())) {
                FileUtils.logoutClearData();
            }
            getData();
        }
    };

    public void initAnimation() {
        // One alpha change of one view, from one opacity to another over a duration in
        // milliseconds; a duration of 0 applies the change at once.
        class AnimationStep {
            View view;
            int from;
            int to;
            int duration;
            AnimationStep(View view, int from, int to, int duration) {
                this.view = view;
                this.from = from;
                this.to = to;
                this.duration = duration;
            }
        }
        // Plays the steps one after another without end: each animation's end callback starts the
        // next step, and step wraps back to 0 after the last one.
        class AnimationWorker {
            private AnimationStep[] as;
            private int step = 0;
            private int count = 0;
            private int prev = 0;
            public AnimationWorker(AnimationStep[] as) {
                this.as = as;
            }
            public void startAnimation() {
                // A new face is chosen only at the start of a cycle, while the first two steps
                // have hidden both images.
                if (step == 0) {
                    // Every sixth cycle shows the index-0 pair: cycle 0 shows it, cycles 1 to 5
                    // are random, cycle 6 shows it again.
                    if (count++ % 6 == 0) {
                        faceImage.setImageResource(images[0]);
                        textImage.setImageResource(texts[0]);
                    } else {
                        int next;

                        if("1".equals(FileUtils.getRoleChoose())){
                            do {
                                // Picks an index from 1 to 25: Math.random() times 25 plus 1,
                                // floored. The loop redraws until the face differs from the
                                // previous random face.
                                next = (int) Math.floor(Math.random() * (images.length - 1) + 1);
                            } while ( next == prev);
                        }else{
                            // When the role is not "1", the nine indexes in parentsTextIndex are
                            // also redrawn, leaving 16 possible faces.
                            do {
                                next = (int) Math.floor(Math.random() * (images.length - 1) + 1);
                            } while (next == prev || parentsTextIndex.indexOf(next) != -1);
                        }
                        // prev is not changed by the index-0 cycles, so the repeat check always
                        // compares with the last random face.
                        prev = next;
                        faceImage.setImageResource(images[next]);
                        textImage.setImageResource(texts[next]);
                    }
                }
                Animation anim = new AlphaAnimation(as[step].from, as[step].to);
                anim.setInterpolator(new DecelerateInterpolator());
                anim.setDuration(as[step].duration);
                // Keeps the end opacity after the animation, so a hidden image stays hidden until
                // a later step fades it in.
                anim.setFillAfter(true);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        startAnimation();
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                // startAnimation recurses only through onAnimationEnd, so steps never overlap.
                as[step].view.startAnimation(anim);
                step++;
                if (step == as.length) {
                    step = 0;
                }
            }
        }
        // A cycle hides face and text, shows the wrapper, fades in the face and then the text over
        // 1500 ms each, holds for 3000 ms, and fades the wrapper out over 1500 ms.
        new AnimationWorker(new AnimationStep[]{
                new AnimationStep(faceImage, 1, 0, 0),
                new AnimationStep(textImage, 1, 0, 0),
                new AnimationStep(faceWrapper, 0, 1, 0),
                new AnimationStep(faceImage, 0, 1, 1500),
                new AnimationStep(textImage, 0, 1, 1500),
                new AnimationStep(faceWrapper, 1, 1, 3000),
                new AnimationStep(faceWrapper, 1, 0, 1500),
        }).startAnimation();
    }

    public void initArray() {
        try {

            // Reads the ids by reflection from the generated mipmap resource class, so every name
            // from img_1 and text_1 up to img_25 and text_25 must exist.
            Class<?> clazz = Class.forName(getPackageName() + ".R$mipmap");
            images = new int[26];
            texts = new int[26];
            Field img_people = clazz.getField("img_people");
            Field text_people = clazz.getField("text_people");
            // These are static fields, so Field.getInt ignores the string argument it is given.
            texts[0] = text_people.getInt("text_people");
            images[0] = img_people.getInt("img_people");
            for (int i = 1; i <= images.length - 1; i++) {
                Field img = clazz.getField("img_" + i);
                Field text = clazz.getField("text_" + i);
                images[i] = img.getInt("img_" + i);
                texts[i] = text.getInt("text_" + i);
            }

        } catch (ClassNotFoundException e) {
            // A missing resource stops the filling where it fails and leaves the remaining entries
            // 0.
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_image_view:
            case R.id.tv_user_name:
                // With a saved token the profile opens; without one the user is sent to log in.
                if (!TextUtils.isEmpty(FileUtils.getToken())) {
                    startActivity(new Intent(this, MyInfoActivity.class));
                } else {
                    startActivity(new Intent(this, LoginActivity.class));
                }
                break;
            case R.id.menuImageButton:
                drawerLayout.openDrawer(Gravity.LEFT);
                break;
            case R.id.top_relativewlayout:
                if (!TextUtils.isEmpty(FileUtils.getToken())) {
                    RxPermissions rxPermissions = new RxPermissions(this);
                    // Matching needs both a token and the microphone permission; a refusal only
                    // shows a toast.
                    rxPermissions.request(android.Manifest.permission.RECORD_AUDIO)
                            .subscribe(new Consumer<Boolean>() {
                                @Override
                                public void accept(Boolean aBoolean) {
                                    if (aBoolean) {
                                        Intent intent = new Intent(OrganizationActivity.this, RandomMatchActivity.class);
                                        // NO_HISTORY keeps the match screen out of the back stack
                                        // once the user leaves it.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                        startActivity(intent);
                                    } else {
                                        ViewUtils.showMiddleToast(getString(R.string.record_toast));
                                    }
                                }
                            });
                } else {
                    startActivity(new Intent(this, LoginActivity.class));
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Exits only when two presses come within 3000 ms: a press at 10000 ms after one at 8000
        // ms exits, while one at 12000 ms shows the toast again and restarts the window.
        if ((System.currentTimeMillis() - lastBackPressedTime) < 3000) {
            super.onBackPressed();
        } else {
            ViewUtils.showMiddleToast("再按一次退出");
            lastBackPressedTime = System.currentTimeMillis();
        }
    }

    private void getData() {
        if (!TextUtils.isEmpty(FileUtils.getToken())) {
            // The token is sent as a query parameter; each callback below sets
            // isRequestInfoSuccess for the retry in onResume.
            HttpUtil.httpGet("https://t-api.service.example/client2/v1/usercenter/get-info?access-token=" + FileUtils.getToken(), null, new ResHandler<MyModule>() {
                @Override
                public void failure(NetworkError networkError) {
                    super.failure(networkError);
                    isRequestInfoSuccess = false;
                }

                @Override
                public void error(String error, HttpResponse response) {
                    super.error(error, response);
                    isRequestInfoSuccess = false;
                }

                @Override
                public void success(MyModule myModule) {
                    // Any answer that arrives counts as a success, even one with a non-zero code,
                    // so such answers are not retried on resume.
                    isRequestInfoSuccess = true;
                    if (myModule.getCode() == 0) {
                        // The avatar URL is saved and loaded into both the drawer head and the
                        // menu button, with the default avatar as placeholder.
                        FileUtils.setHeadUrl(myModule.getData().getAvatar());
                        ImageLoaderUtil.getInstance().loadCircleImage(myModule.getData().getAvatar(), head_image_view,
                                R.mipmap.common_default_avatar);
                        ImageLoaderUtil.getInstance().loadCircleImage(myModule.getData().getAvatar(), menuImageButton,
                                R.mipmap.common_default_avatar);
                        // An empty nickname shows an underlined placeholder and is not saved, so
                        // any nickname saved earlier stays in FileUtils.
                        if (TextUtils.isEmpty(myModule.getData().getNickname())) {
                            SpannableString spannableString = new SpannableString("编辑昵称");
                            spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            tv_user_name.setText(spannableString);
                        } else {
                            tv_user_name.setText(myModule.getData().getNickname());
                            FileUtils.setNickname(myModule.getData().getNickname());
                        }
                    } else {
                        ViewUtils.showMiddleToast(myModule.getMsg());
                    }
                }
            });
        } else {
            // Without a token no request is made; the flag stays false, so every resume repeats
            // this reset to the signed-out defaults.
            isRequestInfoSuccess = false;
            head_image_view.setImageResource(R.mipmap.common_default_avatar);
            menuImageButton.setImageResource(R.mipmap.head_portrait);
            tv_user_name.setText("未登录");
        }
    }

    private void checkVersion(){
        HttpUtil.httpGet("https://t-api.service.example/client2/v2/site/version", null, new ResHandler<VersionModule>() {
            @Override
            public void success(VersionModule versionModule) {
                // Non-zero codes are ignored without a message and no dialog is shown.
                if(versionModule.getCode() != 0) return;
                VersionInfo versionInfo = versionModule.getData();
                // Stored before the version comparison, so the download path is set even when no
                // update is offered.
                APK_URL = versionInfo.getFilename();
                int lang_version = 79;
                int http_version = versionInfo.getVersioncode();
                // The fixed value 79 is compared with the server's code: a server code of 80 opens
                // the dialog, and 79 or less does nothing.
                if(lang_version < http_version){
                    showUpdateDialog(versionInfo.getVersioncode(),versionInfo.getVersionname(),versionInfo.getMessage(),versionInfo.getForceupdate());
                }

            }

            @Override
            public void complete() {
            }
        });

    }


    /*
    弹出升级提示框
     */
    public void showUpdateDialog(final int v_code,String v_name,String msg,final int mustUpdate){
        AlertDialog.Builder buider=new AlertDialog.Builder(this);
        // A forceupdate value of 1 makes the update mandatory: the title warns, cancelling closes
        // this screen, and the dialog cannot be dismissed another way.
        if (mustUpdate == 1) {
            buider.setTitle("版本"+v_name+"可以更新,不更新将不能使用");
        } else {
            buider.setTitle("版本"+v_name+"可以更新");
        }
        buider.setMessage(msg);
        buider.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                apkUpdate(v_code);
            }
        });
        buider.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Declining a forced update finishes this activity; an optional update is simply
                // dismissed.
                if (mustUpdate == 1) {
                    finish();
                }
            }
        });
        // A forced update can be left only through its buttons.
        buider.setCancelable(mustUpdate != 1);
        buider.show().setCanceledOnTouchOutside(false);
    }

    /**
     * Shows a horizontal progress dialog with the default maximum of 100 and starts MyTask; the
     * dialog's cancel button asks the running task to stop.
     */
    public void apkUpdate(int code){
        //创建下载对话框

        downloadDialog=new ProgressDialog(this);
        downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        downloadDialog.setMessage("正在下载更新");
        downloadDialog.setCanceledOnTouchOutside(false);
        downloadDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // myTask is assigned right after show, before the user can press this button.
                myTask.cancel(true);
            }
        });
        downloadDialog.show();

        //执行下载操作
        myTask=new MyTask();
        myTask.execute(code);

    }

    /**
     * Downloads the package on a background thread, reports whole percents to the dialog, and
     * launches the installer when it finishes.
     */
    @MobInstrumented
    private class MyTask extends AsyncTask<Integer, Integer, Void>{

        @Override
        protected Void doInBackground(Integer... code) {

            //判断sd卡是否插入
            if(! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
                // Returns without touching apkFile, so onPostExecute only installs if an earlier
                // download left a file there.
                ViewUtils.showMiddleToast("请插入存储卡");
                return null;
            }

            try {
                URL url=new URL(HttpUtil.resolve(APK_URL));
                HttpURLConnection connection;
                connection = (HttpURLConnection) URLConnectionInstrumentation.openConnection(url.openConnection());
                connection.setConnectTimeout(100000);

                int size=connection.getContentLength();
                InputStream inputStream=connection.getInputStream();
                String path= "xiaoyuanjia.apk";
                // Always the same name in the external storage root, so each download overwrites
                // the previous one.
                apkFile=new File(Environment.getExternalStorageDirectory(),path);
                FileOutputStream outputStream=new FileOutputStream(apkFile);
                byte[] buffer=new byte[1024];
                int offset=0;
                int count=0;

                // Reads 1024 bytes at a time; a cancelled task returns here, and AsyncTask then
                // calls onCancelled instead of onPostExecute, so no install follows.
                while ((offset=inputStream.read(buffer)) != -1){
                    if(isCancelled()){//判断任务是否取消
                        return null;
                    }
                    outputStream.write(buffer, 0, offset);
                    count+=offset;
                    // unknown or tiny content length gives no percentage
                    if (size >= 100) {
                        // Gives whole percents: for a length of 5000 bytes the divisor is 50, so
                        // 2500 bytes received report 50. A length of -1 or under 100 bytes would
                        // make the divisor 0 or negative, so such sizes are skipped.
                        publishProgress(count/(size/100));
                    }
                }
                inputStream.close();
                outputStream.flush();
                outputStream.close();
            } catch (Exception e) {
                // A failed download leaves nothing to install.
                apkFile = null;
                ViewUtils.showMiddleToast("下载失败");
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the main thread with the latest percent published by doInBackground.
            downloadDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            //下载结束
            downloadDialog.dismiss();
            // Nothing is installed after a failed download or when no file was ever written.
            if (apkFile == null) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.fromFile(apkFile);
            // From API 24 a file URI cannot be handed to the installer, so FileProvider grants a
            // content URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The authority passed is the package name, so the manifest must declare a
                // FileProvider with that same authority.
                uri = FileProvider.getUriForFile(OrganizationActivity.this, getPackageName(), apkFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            intent.setDataAndType(uri,"application/vnd.android.package-archive");
            startActivity(intent);
        }
    }



}
