/*
 * Shows one course lesson as a bundled HTML page in a WebView, with share and collect controls
 * around it. onCreate wires the views and registers the Contact bridge as the page's "android"
 * object. It then starts getData to fetch the share fields and collect state over HTTP, and loads
 * the asset page with the token and lesson id in its query. The page calls back through Contact to
 * ask for a delete confirmation or a toast, and MyWebViewClient keeps navigation to bundled assets
 * inside the WebView. When the screen is destroyed, the final collect state is broadcast locally
 * with the lesson id.
 */
package com.renvovel.knarfytrebil.player.college;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.ShareBaseActivity;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.dialog.DeleteDialog;
import com.renvovel.knarfytrebil.player.login.LoginActivity;
import com.renvovel.knarfytrebil.player.module.DataCommonMoudle;
import com.renvovel.knarfytrebil.player.module.colleage.CourseDetailH5Moudle;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class CourseDetailH5Activity extends ShareBaseActivity implements View.OnClickListener {


    private WebView webView;
    /**
     * Read once from the "lesson_id" extra and reused by both server calls, the page query and the
     * closing broadcast.
     */
    private String lesson_id;
    private CustomWaitDialog dialog;
    private DeleteDialog deleteDialog;
    private ImageView course_detail_share;
    /**
     * Reflects only server answers: it is set in initdata and saveColect, and read in onDestroy
     * for the broadcast.
     */
    private CheckBox collect_check;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_detail_h5);


        deleteDialog = new DeleteDialog();
        course_detail_share = (ImageView) findViewById(R.id.course_detail_share);
        collect_check = (CheckBox) findViewById(R.id.collect_check);
        course_detail_share.setOnClickListener(this);
        webView = (WebView) findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on for the page to run at all and to reach the Contact bridge added
        // below.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setUseWideViewPort(true);
        webView.setWebViewClient(new MyWebViewClient());
        ((TextView) findViewById(R.id.headTitle)).setText(getIntent().getStringExtra("from"));
        dialog = new CustomWaitDialog(this);
        lesson_id = getIntent().getStringExtra("lesson_id");
        // The "from" extra serves both as the header text and as the inherited share top title.
        share_top_title = getIntent().getStringExtra("from");
        // The header back button returns result 10 while the system back key returns 11, so the
        // caller can tell the two exits apart.
        findViewById(R.id.backImage).setOnClickListener(v -> {

            setResult(10);
            finish();
        });
        // Added before loadUrl, because an injected object only appears in pages loaded after the
        // call.
        webView.addJavascriptInterface(new Contact(), "android");
        getData();
        // A missing token becomes an empty string, so the page always receives a "token" field.
        String token = FileUtils.getToken() != null ? FileUtils.getToken() : "";
        JsonObject param = new JsonObject();
        param.addProperty("token", token);
        param.addProperty("lessonId", lesson_id);
        try {
            // The whole JSON is URL-encoded and used as the raw query. For example,
            // {"token":"t","lessonId":"5"} becomes %7B%22token%22%3A%22t%22... after the "?", and
            // the page must decode it itself.
            String par = URLEncoder.encode(param.toString(), "utf-8");
            webView.loadUrl("file:///android_asset/content.html?" + par);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the share image, title and url into the inherited fields that showShareDialog uses.
     * The box is checked only when is_collect is exactly the string "1".
     */
    public void initdata(CourseDetailH5Moudle p){
        share_image = p.getData().getShare_image();
        share_title = p.getData().getShare_title();
        share_url = p.getData().getShare_url();
        collect_check.setChecked(p.getData().getIs_collect().equals("1"));
    }

    /**
     * Shows the wait dialog and fetches this lesson's share data and collect state. A zero code
     * feeds initdata, any other code shows the server message as a toast, and complete dismisses
     * the dialog.
     */
    public void getData() {
        dialog.show();
        String geturl = "https://api.example/client2/v2/college/lesson-view" + "?lesson_id=" + lesson_id +"&access-token=" + FileUtils.getToken();
        HttpUtil.httpGet(geturl, null, new ResHandler<CourseDetailH5Moudle>() {
            @Override
            public void success(CourseDetailH5Moudle p) {
                if(p.getCode()== 0) {
                    initdata(p);
                }else {
                    ViewUtils.showMiddleToast(p.getMsg());

                }
            }

            @Override
            public void complete() {
                dialog.dismiss();
            }
        });
    }

    private class MyWebViewClient extends WebViewClient {

        /**
         * Every url returns true, so the WebView never follows a non-asset link by itself. Asset
         * pages are loaded into this same WebView, and anything else goes to whatever app handles
         * ACTION_VIEW; if none exists, the error is only logged.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (isAssetPage(url)) {
                view.loadUrl(url);
                return true;
            }
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }

        private boolean isAssetPage(String url) {
            if (url == null) {
                return false;
            }
            Uri uri = Uri.parse(url);
            String path = uri.getPath();
            return "file".equalsIgnoreCase(uri.getScheme())
                    && TextUtils.isEmpty(uri.getAuthority())
                    && path != null
                    && path.startsWith("/android_asset/")
                    && !path.contains("..");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        }
    }

    /**
     * Without a token the user is sent to LoginActivity and this screen closes. Otherwise the
     * collect endpoint is called, and on code 0 the box is checked when data is 1 and cleared for
     * any other value.
     */
    public void saveColect() {
        if (TextUtils.isEmpty(FileUtils.getToken())) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        dialog.show();
        String url = "https://api.example/client2/v2/college/collect" + "?lesson_id=" + lesson_id + "&access-token=" + FileUtils.getToken();
        HttpUtil.httpGet(url, null, new ResHandler<DataCommonMoudle>() {
            @Override
            public void success(DataCommonMoudle p) {
                if(p.getCode()==0){

                    collect_check.setChecked(p.getData()==1);

                }else{
                    ViewUtils.showMiddleToast(p.getMsg());
                }
            }

            @Override
            public void complete() {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.course_detail_share:
                // The dialog uses the share fields set in initdata, so a tap before getData
                // succeeds finds them unset.
                showShareDialog();
                break;
            case R.id.collect_check:
                // The tap's own toggle is undone: the box shows only what the server answers, so
                // a refused or failed request leaves it as it was.
                collect_check.setChecked(!collect_check.isChecked());
                saveColect();
                break;
        }
    }



    /**
     * Page script calls these methods, not the main thread, so the dialog is shown on the main
     * thread and the toast is posted there by ViewUtils.
     */
    class Contact {

        @JavascriptInterface
        public void call(String json) {
            if(!TextUtils.isEmpty(json)){
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.has("message")) {
                        boolean isDel =jsonObject.get("message").equals("delete") ;
                        if(isDel){
                            // The listener runs from a dialog click on the main thread, where
                            // calling webView.loadUrl is allowed.
                            deleteDialog.setOnDeleteListener(() -> {
                                deleteDialog.dismiss();
                                webView.loadUrl("javascript:insuredelete()");
                            });
                            runOnUiThread(() -> deleteDialog.show(getFragmentManager(),"deleteDialog"));
                        }else {
                            ViewUtils.showMiddleToast(jsonObject.getString("message"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    @Override
    protected void onDestroy() {
        // The WebView is detached from its parent before destroy, so the view tree no longer holds
        // it.
        ViewParent parent = webView.getParent();
        if (parent != null) {
            ((ViewGroup) parent).removeView(webView);
        }

        webView.destroy();
        // Sent before super.onDestroy with the box's final state, so receivers of this action
        // learn this lesson's collect status when the screen closes.
        Intent intent=new Intent("com.renvovel.action.BROADCAST_ACTION_COUSE_COLLECT_STATUS");
        intent.putExtra("lesson_id",lesson_id);
        intent.putExtra("collectStatus",collect_check.isChecked());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        setResult(11);
        super.onBackPressed();
    }
}
