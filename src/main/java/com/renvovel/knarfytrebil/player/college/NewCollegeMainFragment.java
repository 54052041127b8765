/*
 * Hosts the college tab, which has two states: a WebView that loads the bundled apply.html page,
 * and a native view with three radio-button tabs of course fragments, a filter menu popup and a
 * sort/form popup. The page talks back through a JavaScript bridge whose methods post numbered
 * messages to a Handler, so the view changes happen in handleMessage. Message 1 switches to the
 * native tabs and stores is_entrance as "1", so later starts skip the page. Login state comes from
 * the stored "token" string and is cached in the token field; onResume and onHiddenChanged compare
 * the two to reload or reset the screen. The host activity must implement NewCollegeCallBack,
 * which supplies the filter object and the head image URL and controls navigation and overlays.
 */
package com.renvovel.knarfytrebil.player.college;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.module.colleage.ScreeningConditions;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class NewCollegeMainFragment extends Fragment implements View.OnClickListener {
    private String token;
    private NewCollegeCallBack callBack;
    private View layout;
    private FrameLayout college_content;
    private ImageButton menuImageButton;
    private ImageView ivMesagePrompt;

    private RadioGroup radioGroup;
    private View shadowView;
    private View shadowView2;
    private PopupWindow popupWindow;
    private PopupWindow popupWindow2;
    private ImageView sortImageView;
    private LinearLayout ll_slider;
    private View filterView;
    private RelativeLayout filterLeftView;
    private FrameLayout fl;

    private WebView webView;
    private TextView headTitleNoExam;
    private LinearLayout backImage;
    private String url;

    private boolean exam = true;
    /**
     * Radio button id of the tab now shown; 0 until the first tab is selected, and getFragmentName
     * maps that 0 to null.
     */
    private int flag = 0;

    private FragmentManager fm = null;
    private CustomWaitDialog dialog = null;
    private final String mPageName = "NewCollegeMainFragment";
    private DisplayImageOptions menuOptions = null;

    private CourseAllFragment courseAllFragment;
    private CourseCommunityFragment courseCommunityFragment;
    private CourseMajorFragment courseMajorFragment;
    /**
     * Handed to the host through setFilter in onAttach; the sort popup writes sort and form into
     * this same instance before refreshing the shown tab.
     */
    private ScreeningConditions screeningConditions = new ScreeningConditions();

    /**
     * The host activity must implement this, since onAttach casts the activity to it; a host
     * without it throws ClassCastException there.
     */
    public interface NewCollegeCallBack {
        ScreeningConditions getFilter();

        void setFilter(ScreeningConditions filter);

        String getHeadImageUrl();

        void naVigationIsShow(boolean show);

        void showUpdateDialog(int versionCode, String versionName, String downUrl, int flag);

        void showLoginDialog();

        void menuToggle();

        void zhezhao();

        void cancelZhezhao();

        void setLiveSortType(int id);

        int getLiveSortType();
    }

    public NewCollegeMainFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Caches the stored login token; onResume and onHiddenChanged compare this cached value
        // with the stored one to detect a login or logout that happened while the fragment was
        // away.
        token = FileUtils.getShareString("token");
        // A missing token becomes the empty string, which onResume treats as logged out.
        if (token == null)
            token = "";
        // Avatar options for the menu button: the head_portrait placeholder covers loading,
        // failure and empty URLs, RGB_565 uses two bytes per pixel instead of four, and
        // RoundedBitmapDisplayer draws rounded corners of radius 360.
        menuOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.head_portrait)
                .showImageOnFail(R.mipmap.head_portrait)
                .showImageForEmptyUri(R.mipmap.head_portrait)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(360)).build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.fragment_college_main_tabs, container, false);
        // Course fragments are added through the activity's fragment manager into
        // R.id.college_content, a container inside this fragment's layout.
        fm = getActivity().getSupportFragmentManager();
        dialog = new CustomWaitDialog(getActivity());
        // getMyView may post message 1, but the handler runs it only after this method returns,
        // when menuImageButton and ivMesagePrompt below have been found; running the entrance code
        // directly here would meet null views.
        getMyView();
        menuImageButton = (ImageButton) layout.findViewById(R.id.menuImageButton);
        ivMesagePrompt = (ImageView) layout.findViewById(R.id.ivMesagePrompt);
        menuImageButton.setOnClickListener(this);
        // url was set in onAttach, or by setMenuHeadImage while no view existed.
        ImageLoader.getInstance().displayImage(url, menuImageButton, menuOptions);
        // Dim overlay shown behind the filter popup; tapping it dismisses that popup, and the
        // popup's dismiss listener then removes the overlay.
        shadowView = new View(getActivity());
        shadowView.setBackgroundColor(0xff232323);
        shadowView.setAlpha(0.6f);
        shadowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            }
        });
        // Same overlay for the sort popup, but it is added to college_content instead of fl.
        shadowView2 = new View(getActivity());
        shadowView2.setBackgroundColor(0xff232323);
        shadowView2.setAlpha(0.6f);
        shadowView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (popupWindow2 != null && popupWindow2.isShowing()) {
                    popupWindow2.dismiss();
                }
            }
        });
        return layout;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            // The screen is reset to the web state and reloaded through goBack only when the
            // stored token differs from the cached one. Example: cached "a" with stored "b" resets
            // the screen, while cached "a" with stored "a" leaves it as it is.
            if (token == null || !token.equals(FileUtils.getShareString("token"))) {
                token = FileUtils.getShareString("token");
                layout.findViewById(R.id.vs_exam).setVisibility(View.INVISIBLE);
                layout.findViewById(R.id.vs_not_exam).setVisibility(View.VISIBLE);
                goBack();
            }
        }
        super.onHiddenChanged(hidden);
    }

    private void getMyView() {
        // Starts with vs_not_exam shown and vs_exam hidden; getLayoutExamView later swaps them.
        layout.findViewById(R.id.vs_exam).setVisibility(View.INVISIBLE);
        layout.findViewById(R.id.vs_not_exam).setVisibility(View.VISIBLE);
        webView = (WebView) layout.findViewById(R.id.webView);
        backImage = (LinearLayout) layout.findViewById(R.id.backImage);
        headTitleNoExam = (TextView) layout.findViewById(R.id.headTitleNoExam);
        backImage.setOnClickListener(this);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setUseWideViewPort(true);

        webView.setWebViewClient(new MyWebViewClient());
        // JS bridge exposed to the page as "android"
        webView.addJavascriptInterface(new Object() {
            // Bridge methods run on a WebView thread rather than the main thread, so apart from
            // alert each one only posts a message and handleMessage does the view work.
            @JavascriptInterface
            public void changetitle(String json) {

                // Message 0 carries the raw JSON, and handleMessage reads its title field.
                Message msg = Message.obtain();
                msg.what = 0;
                Bundle bundle = new Bundle();
                bundle.putCharSequence("json", json);
                msg.setData(bundle);
                handler.sendMessage(msg);//发送msg
            }

            @JavascriptInterface
            public void is_entrance(String json) {
                // The argument is ignored; message 1 switches to the native course view.
                handler.sendEmptyMessage(1);

            }

            @JavascriptInterface
            public void entrance_success(String json) {
                // Message 5 opens CollegeElectiveActivity and then falls through to the same steps
                // as message 1.
                handler.sendEmptyMessage(5);

            }

            @JavascriptInterface
            public void alert(String json) {

                // Shows the page's message field as a toast; an empty argument, bad JSON or a
                // missing field shows nothing.
                if (!TextUtils.isEmpty(json)) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        if (jsonObject.has("message")) {
                            ViewUtils.showMiddleToast(jsonObject.getString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @JavascriptInterface
            public void timeOutToken(String json) {
                // Message 3 carries a JSON object with a code field; handleMessage treats code
                // "401" as a login on another device.
                Message msg = Message.obtain();
                msg.what = 3;
                Bundle bundle = new Bundle();
                bundle.putCharSequence("json", json);
                msg.setData(bundle);
                handler.sendMessage(msg);//发送msg

            }

            @JavascriptInterface
            public void toLoginVC(String json) {
                // Message 6 asks the host to show its login dialog.
                handler.sendEmptyMessage(6);

            }

        }, "android");
        // Logged-in users who already passed the entrance skip the page; the posted message 1
        // builds the native tabs once this view setup has finished.
        if ("1".equals(FileUtils.getShareString("is_entrance")) && !TextUtils.isEmpty(FileUtils.getShareString("token"))) {
            handler.sendEmptyMessage(1);
        } else {
            // The page receives the token as a URL-encoded JSON query: token abc becomes
            // {"token":"abc"}, encoded as %7B%22token%22%3A%22abc%22%7D. With no stored token the
            // local stays "-1" and the page loads with no query.
            String token = "-1";
            if (FileUtils.getShareString("token") != null) {
                token = FileUtils.getShareString("token");
            }
            JsonObject json = new JsonObject();
            json.addProperty("token", token);
            try {

                // UTF-8 is a charset every Java platform must support, so this catch is not
                // expected to run.
                String temp = URLEncoder.encode(json.toString(), "utf-8");
                if (token.equals("-1")) {
                    webView.loadUrl("file:///android_asset/apply.html");
                } else {
                    webView.loadUrl("file:///android_asset/apply.html?" + temp);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Created when the fragment is constructed, so it exists before onCreateView. It is bound to
     * the looper of the constructing thread, normally the main thread, and all bridge messages are
     * handled here.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            JSONObject jsonObject;
            switch (msg.what) {
                // The page opened a sub-page, so this sets its title, shows the back button, hides
                // the menu button and unread dot, and asks the host to hide navigation; isCanBack
                // then returns true.
                case 0:
                    try {
                        jsonObject = new JSONObject(msg.getData().getString("json"));
                        if (jsonObject.has("title")) {
                            headTitleNoExam.setText(jsonObject.getString("title"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    backImage.setVisibility(View.VISIBLE);
                    menuImageButton.setVisibility(View.INVISIBLE);
                    ivMesagePrompt.setVisibility(View.GONE);
                    callBack.naVigationIsShow(false);
                    break;
                case 5:
                    startActivity(new Intent(getActivity(), CollegeElectiveActivity.class));
                    // falls through to show the entrance view
                case 1:

                    // Marks the entrance as done, so getMyView, goBack and onResume come straight
                    // here instead of loading apply.html.
                    FileUtils.setShareString("is_entrance", "1");
                    backImage.setVisibility(View.INVISIBLE);
                    menuImageButton.setVisibility(View.VISIBLE);
                    // Unlike goBack and setMessagePrompt, this shows the unread dot without
                    // checking for a stored token.
                    if ("1".equals(FileUtils.getShareString("unread"))) {
                        ivMesagePrompt.setVisibility(View.VISIBLE);
                    } else {
                        ivMesagePrompt.setVisibility(View.GONE);
                    }
                    // Fixed home title, the same one goBack sets.
                    headTitleNoExam.setText("知行书苑");
                    callBack.naVigationIsShow(true);

                    // Rebuilds the course tabs on every message 1, so each repeated message starts
                    // again from the first tab.
                    getLayoutExamView();
                    break;
                case 3:

                    try {
                        jsonObject = new JSONObject(msg.getData().getString("json"));
                        // getString throws when code is absent, and the catch below then skips
                        // both toasts.
                        if ("401".equals(jsonObject.getString("code"))) {
                            ViewUtils.showMiddleToast("此账号在其他手机上登录过,请重新登录!");
                            Intent intent = new Intent("com.gracepay.action");
                            getActivity().sendBroadcast(intent);
                        } else {
                            if (jsonObject.has("msg")) {
                                ViewUtils.showMiddleToast(jsonObject.getString("msg"));
                            }
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    break;
                case 4:
                    // Reloads apply.html with the current token, encoded as in getMyView; this
                    // local token shadows the field and leaves it unchanged.
                    String token = "-1";
                    if (FileUtils.getShareString("token") != null) {
                        token = FileUtils.getShareString("token");
                    }
                    JsonObject json = new JsonObject();
                    json.addProperty("token", token);
                    try {

                        String temp = URLEncoder.encode(json.toString(), "utf-8");
                        if (token.equals("-1")) {
                            webView.loadUrl("file:///android_asset/apply.html");
                        } else {
                            webView.loadUrl("file:///android_asset/apply.html?" + temp);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    break;
                case 6:
                    callBack.showLoginDialog();
                    break;
            }
        }

    };

    /**
     * Keeps bundled asset pages inside the WebView and hands every other URL to the system.
     */
    private class MyWebViewClient extends WebViewClient {

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Returning true below stops the WebView from loading the URL on its own. Asset URLs
            // are therefore loaded here, and other URLs go to an ACTION_VIEW intent; if no app
            // handles the link, the exception is printed and nothing opens, and a null URL is
            // ignored.
            if (url != null && url.startsWith("file:///android_asset/")) {
                view.loadUrl(url);
            } else if (url != null) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
            return true;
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
     * Switches to the native view and rebuilds the three tabs from scratch.
     */
    private void getLayoutExamView() {
        layout.findViewById(R.id.vs_not_exam).setVisibility(View.INVISIBLE);
        layout.findViewById(R.id.vs_exam).setVisibility(View.VISIBLE);
        layout.findViewById(R.id.college_content).setVisibility(View.VISIBLE);
        // ll_slider must be found before radioGroup.check below, because that call reaches
        // setSliderPosition.
        ll_slider = (LinearLayout) layout.findViewById(R.id.ll_slider);
        radioGroup = (RadioGroup) layout.findViewById(R.id.radioGroup);
        filterView = layout.findViewById(R.id.filterView);
        filterLeftView = (RelativeLayout) layout.findViewById(R.id.filterLeftView);
        // The listener is set before clearCheck and check, so both calls reach selectFragment.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                selectFragment(i);
            }
        });
        // Clearing first makes the later check of buttonAll fire even if it was already checked.
        // The -1 it reports reaches selectFragment, where no case matches and that transaction is
        // never committed.
        radioGroup.clearCheck();
        // Removes the fragments from an earlier call and forgets them, so selectFragment creates
        // new instances instead of showing old ones.
        FragmentTransaction ft = fm.beginTransaction();
        if (courseAllFragment != null)
            ft.remove(courseAllFragment);
        if (courseCommunityFragment != null)
            ft.remove(courseCommunityFragment);
        if (courseMajorFragment != null)
            ft.remove(courseMajorFragment);
        ft.commit();
        courseAllFragment = null;
        courseCommunityFragment = null;
        courseMajorFragment = null;
        // Selects the first tab; through the listener this adds a fresh CourseAllFragment and sets
        // flag to buttonAll.
        radioGroup.check(R.id.buttonAll);
        layout.findViewById(R.id.imageButtonSort).setOnClickListener(this);
        sortImageView = (ImageView) layout.findViewById(R.id.sortImageView);
        college_content = (FrameLayout) layout.findViewById(R.id.college_content);
        fl = (FrameLayout) layout.findViewById(R.id.fl);
        layout.findViewById(R.id.ll_filter).setOnClickListener(this);
    }

    /**
     * Hides the previous tab's fragment, found by the tag that getFragmentName gives for flag,
     * then shows the chosen tab's fragment or adds it on first use under the same tag. Example:
     * going from All to the main-course tab hides courseAllFragment, adds courseMajorFragment
     * under tag "courseMajorFragment", and sets flag to buttonMainCourse.
     */
    private void selectFragment(int checkId) {
        FragmentTransaction ft = fm.beginTransaction();
        Fragment f = fm.findFragmentByTag(getFragmentName(flag));
        if (null != f)
            ft.hide(f);
        switch (checkId) {
            case R.id.buttonAll:
                // Slider indices 0, 1 and 2 follow the three buttons in the order of this switch.
                setSliderPosition(0);
                if (courseAllFragment == null) {
                    courseAllFragment = new CourseAllFragment();
                    ft.add(R.id.college_content, courseAllFragment, "courseAllFragment");
                } else {
                    ft.show(courseAllFragment);
                }
                ft.commit();
                flag = R.id.buttonAll;
                break;
            case R.id.buttonMainCourse:
                setSliderPosition(1);
                if (courseMajorFragment == null) {
                    courseMajorFragment = new CourseMajorFragment();
                    ft.add(R.id.college_content, courseMajorFragment, "courseMajorFragment");
                } else {
                    ft.show(courseMajorFragment);
                }
                ft.commit();
                flag = R.id.buttonMainCourse;
                break;
            case R.id.buttonBusinessCollege:
                setSliderPosition(2);
                if (courseCommunityFragment == null) {
                    courseCommunityFragment = new CourseCommunityFragment();
                    ft.add(R.id.college_content, courseCommunityFragment, "courseCommunityFragment");
                } else {
                    ft.show(courseCommunityFragment);
                }
                ft.commit();
                flag = R.id.buttonBusinessCollege;
                break;
        }
    }

    /**
     * Any id other than the three tab buttons, including the initial flag of 0, gives null.
     */
    private String getFragmentName(int id) {
        String s = null;
        switch (id) {
            case R.id.buttonAll:
                s = "courseAllFragment";
                break;
            case R.id.buttonMainCourse:
                s = "courseMajorFragment";
                break;
            case R.id.buttonBusinessCollege:
                s = "courseCommunityFragment";
                break;
        }
        return s;
    }

    /**
     * True while a page opened through message 0 is showing; goBack returns from that state.
     */
    public boolean isCanBack() {
        return backImage.getVisibility() == View.VISIBLE;
    }

    /**
     * Resets the header to the home state, then either rebuilds the native tabs when the entrance
     * is done or reloads apply.html with the stored token. The back button, onHiddenChanged and
     * onResume all use it for their resets.
     */
    public void goBack() {
        backImage.setVisibility(View.INVISIBLE);
        menuImageButton.setVisibility(View.VISIBLE);
        // The unread dot needs both a stored token and unread set to "1".
        if (!TextUtils.isEmpty(FileUtils.getShareString("token")) && "1".equals(FileUtils.getShareString("unread"))) {
            ivMesagePrompt.setVisibility(View.VISIBLE);
        } else {
            ivMesagePrompt.setVisibility(View.GONE);
        }
        headTitleNoExam.setText("知行书苑");
        callBack.naVigationIsShow(true);
        if ("1".equals(FileUtils.getShareString("is_entrance"))) {

            handler.sendEmptyMessage(1);

        } else {

            // Same token-to-query encoding as getMyView; this local shadows the field, which stays
            // as it was.
            String token = "-1";
            if (FileUtils.getShareString("token") != null) {
                token = FileUtils.getShareString("token");
                Log.d("college", "token loaded");
            }
            JsonObject json = new JsonObject();
            json.addProperty("token", token);
            try {

                String temp = URLEncoder.encode(json.toString(), "utf-8");
                if (token.equals("-1")) {
                    webView.loadUrl("file:///android_asset/apply.html");
                } else {
                    webView.loadUrl("file:///android_asset/apply.html?" + temp);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backImage:
                goBack();
                break;
            case R.id.menuImageButton:
                // Both popups are closed before the side menu toggles, so neither popup nor its
                // overlay stays open behind the menu.
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                if (popupWindow2 != null) {
                    popupWindow2.dismiss();
                }
                callBack.menuToggle();
                break;
            case R.id.ll_filter:
                // Built once and reused. Each item first dismisses the popup, which removes the
                // overlay through the dismiss listener, and then opens its activity.
                if (popupWindow == null) {
                    View view2 = getActivity().getLayoutInflater().inflate(R.layout.pop_course_filter_new, null);
                    View.OnClickListener l = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            popupWindow.dismiss();
                            Intent intent;
                            switch (view.getId()) {
                                case R.id.buttonElectiveCourses:
                                    intent = new Intent(getActivity(), CollegeElectiveActivity.class);
                                    startActivity(intent);
                                    break;
                                case R.id.buttonTurnProfession:
                                    intent = new Intent(getActivity(), ChangeMajorH5Activity.class);
                                    startActivity(intent);
                                    break;
                                case R.id.buttonRecord:
                                    intent = new Intent(getActivity(), CollegeRecordActivity.class);
                                    startActivity(intent);
                                    break;
                            }
                        }
                    };
                    view2.findViewById(R.id.buttonElectiveCourses).setOnClickListener(l);
                    view2.findViewById(R.id.buttonTurnProfession).setOnClickListener(l);
                    view2.findViewById(R.id.buttonRecord).setOnClickListener(l);
                    // Width is Dp2Px(200); being focusable with a background drawable lets outside
                    // taps and the back key dismiss it.
                    popupWindow = new PopupWindow(view2, ViewUtils.Dp2Px(200), WindowManager.LayoutParams.WRAP_CONTENT);
                    popupWindow.setFocusable(true);
                    popupWindow.setAnimationStyle(R.style.PopWindowStyle);
                    popupWindow.setBackgroundDrawable(new ColorDrawable());
                    popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            fl.removeView(shadowView);
                            callBack.cancelZhezhao();
                        }
                    });
                }
                popupWindow.showAsDropDown(view);
                // Removing before adding keeps shadowView from being added twice, which addView
                // rejects for a view that already has a parent. The height leaves out Dp2Px(60f)
                // pixels: if that returns 180 and fl is 1000 px high, the overlay is 820 px high.
                fl.removeView(shadowView);
                // Cancelling before calling zhezhao again matches the removal, so every popup
                // opening ends with exactly one fresh zhezhao call.
                callBack.cancelZhezhao();
                fl.addView(shadowView, new FrameLayout.LayoutParams(-1, fl.getHeight() - ViewUtils.Dp2Px(60f)));
                callBack.zhezhao();
                break;
            case R.id.imageButtonSort:
                // Built once; its two radio groups write into screeningConditions and refresh only
                // the fragment of the current tab.
                if (popupWindow2 == null) {
                    View view2 = getActivity().getLayoutInflater().inflate(R.layout.pop_course_condition, null);
                    RadioGroup radioGroup = (RadioGroup) view2.findViewById(R.id.radioGroup);
                    RadioGroup radioGroupForm = (RadioGroup) view2.findViewById(R.id.radioGroupForm);
                    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup radioGroup, int i) {
                            // Maps the buttons to sort values: intelligent 0, hot 1, new 2.
                            switch (i) {
                                case R.id.buttonIntelligent:
                                    screeningConditions.setSort(0);
                                    break;
                                case R.id.buttonHot:
                                    screeningConditions.setSort(1);
                                    break;
                                case R.id.buttonNew:
                                    screeningConditions.setSort(2);
                                    break;
                            }
                            // flag names the shown tab, and that tab's fragment is non-null
                            // because selectFragment creates it before setting flag.
                            switch (flag) {
                                case R.id.buttonAll:
                                    courseAllFragment.setRefreshing();
                                    break; 
                                case R.id.buttonMainCourse:
                                    courseMajorFragment.setRefreshing();
                                    break;
                                case R.id.buttonBusinessCollege:
                                    courseCommunityFragment.setRefreshing();
                                    break;
                            }
                        }
                    });
                    radioGroupForm.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup radioGroup, int i) {
                            // The form values do not follow button order: unlimited is 0, picture
                            // is 1 and media is 2.
                            switch (i) {
                                case R.id.buttonUnlimited:
                                    screeningConditions.setForm(0);
                                    break;
                                case R.id.buttonMedia:
                                    screeningConditions.setForm(2);
                                    break;
                                case R.id.buttonPicture:
                                    screeningConditions.setForm(1);
                                    break;
                            }
                            switch (flag) {
                                case R.id.buttonAll:
                                    courseAllFragment.setRefreshing();
                                    break;
                                case R.id.buttonMainCourse:
                                    courseMajorFragment.setRefreshing();
                                    break;
                                case R.id.buttonBusinessCollege:
                                    courseCommunityFragment.setRefreshing();
                                    break;
                            }
                        }
                    });
                    // Full width and anchored under the activity's filterView; its dismiss
                    // listener shows the filter bar again, removes the overlay and resets the sort
                    // icon.
                    popupWindow2 = new PopupWindow(view2, WindowManager.LayoutParams.MATCH_PARENT, WindowManager
                            .LayoutParams.WRAP_CONTENT);
                    popupWindow2.setFocusable(true);
                    popupWindow2.setAnimationStyle(R.style.PopWindowStyle);
                    popupWindow2.setBackgroundDrawable(new ColorDrawable());
                    popupWindow2.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            filterView.setVisibility(View.VISIBLE);
                            filterLeftView.setVisibility(View.INVISIBLE);
                            college_content.removeView(shadowView2);
                            callBack.cancelZhezhao();
                            sortImageView.setImageResource(R.mipmap.sort_open);
                        }
                    });
                }
                popupWindow2.showAsDropDown(getActivity().findViewById(R.id.filterView));
                // While the popup is open, filterView is hidden and filterLeftView is shown;
                // dismissing the popup reverses this.
                filterView.setVisibility(View.INVISIBLE);
                filterLeftView.setVisibility(View.VISIBLE);
                college_content.removeView(shadowView2);
                callBack.cancelZhezhao();
                // Same remove-then-add and Dp2Px(60f) trim as the filter popup, but inside
                // college_content.
                college_content.addView(shadowView2, new FrameLayout.LayoutParams(-1, college_content.getHeight() - ViewUtils.Dp2Px(60f)));
                callBack.zhezhao();
                sortImageView.setImageResource(R.mipmap.sort_stop);
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The filter is handed over here, before any view exists, so the host holds the same
        // object that the sort popup changes.
        callBack = (NewCollegeCallBack) activity;
        callBack.setFilter(screeningConditions);
        // Kept until onCreateView loads it into the menu button.
        url = callBack.getHeadImageUrl();
    }

    @Override
    public void onResume() {
        setMessagePrompt();
        // An empty cached token with a stored one present means a login happened while away: show
        // the tabs if the entrance is done, otherwise load apply.html with the token. A cached
        // token with an empty stored one means a logout, which resets the screen through goBack.
        // Example: cached "" with stored "t1" takes the first branch, and cached "t1" with stored
        // "" takes the second.
        if (token == null || token.isEmpty()) {
            if (!TextUtils.isEmpty(FileUtils.getShareString("token"))) {
                token = FileUtils.getShareString("token");
                if ("1".equals(FileUtils.getShareString("is_entrance"))) {

                    handler.sendEmptyMessage(1);

                } else {

                    String token = "-1";
                    if (FileUtils.getShareString("token") != null) {
                        token = FileUtils.getShareString("token");
                        Log.d("college", "token loaded");
                    }
                    JsonObject json = new JsonObject();
                    json.addProperty("token", token);
                    try {

                        String temp = URLEncoder.encode(json.toString(), "utf-8");
                        if (token.equals("-1")) {
                            webView.loadUrl("file:///android_asset/apply.html");
                        } else {
                            webView.loadUrl("file:///android_asset/apply.html?" + temp);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            if (TextUtils.isEmpty(FileUtils.getShareString("token"))) {
                token = FileUtils.getShareString("token");
                layout.findViewById(R.id.vs_exam).setVisibility(View.INVISIBLE);
                layout.findViewById(R.id.vs_not_exam).setVisibility(View.VISIBLE);
                goBack();
            }

        }
        // Pairs with onPageEnd in onPause, so statistics record the page under mPageName.
        MobclickAgent.onPageStart(mPageName);
        super.onResume();
    }

    /**
     * Shows the dot only when the menu button is visible, a token is stored and unread is "1";
     * does nothing before the view exists.
     */
    public void setMessagePrompt() {
        if (menuImageButton != null) {
            if (menuImageButton.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(FileUtils.getShareString("token")) && "1".equals(FileUtils.getShareString("unread"))) {
                ivMesagePrompt.setVisibility(View.VISIBLE);
            } else {
                ivMesagePrompt.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(mPageName);
    }

    /**
     * Hides every slider child, then shows the one at position, which must be below the child
     * count.
     */
    private void setSliderPosition(int position) {
        for (int i = 0; i < ll_slider.getChildCount(); i++) {
            ll_slider.getChildAt(i).setVisibility(View.INVISIBLE);
        }
        ll_slider.getChildAt(position).setVisibility(View.VISIBLE);
    }

    /**
     * Before onCreateView the URL is only stored for later; an empty URL shows the placeholder
     * avatar.
     */
    public void setMenuHeadImage(String url) {
        if (menuImageButton != null) {
            if (!TextUtils.isEmpty(url)) {
                ImageLoader.getInstance().displayImage(url, menuImageButton, menuOptions);
            } else {
                menuImageButton.setImageResource(R.mipmap.head_portrait);
            }
        } else {
            this.url = url;
        }
    }
}
