/*
 * Shows the college home screen, which switches between a local web page (apply.html) for users
 * who have not yet entered the college and a three-tab course list for those who have. The page
 * talks back through a JavaScript bridge named "android" whose methods post numbered messages to a
 * main-thread Handler, and that Handler swaps views, updates the header and tells the host
 * activity to show or hide its navigation. Whether the user has entered and whether they are
 * logged in comes from the stored FileUtils entrance flag and token, and the cached token field
 * lets visibility and refresh calls detect a login or logout. Popups for sorting and the course
 * menu dim the content with a shared shadow view and report the dimming to the host.
 */
package com.renvovel.knarfytrebil.player.college;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.BaseFragment;
import com.renvovel.knarfytrebil.player.module.colleage.ScreeningConditions;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.renvovel.knarfytrebil.player.util.imageload.ImageLoaderUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CollegeMainFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Host activity, set in onAttach; every handler branch except 3 and 4 and every popup path
     * calls it, so the fragment must be attached before the page or user can trigger them.
     */
    private NewCollegeCallBack callBack;
    /**
     * One filter object created here and handed to the host in onAttach; the sort popup changes
     * its sort and form values in place.
     */
    private ScreeningConditions screeningConditions = new ScreeningConditions();
    private PopupWindow popupWindow, popupWindow2;
    private View layout;
    private View shadowView;
    private TabLayout mTabLayout;

    private WebView webView;
    private TextView headTitleNoExam;
    private View backImage;

    private RelativeLayout filterLeftView;
    private View filterView;
    private ViewPager college_content;
    private ImageView sortImageView;
    private ImageButton menuImageButton;
    private ImageView ivMesagePrompt;
    /**
     * Token seen at the last check; comparing it to FileUtils.getToken() is how a login or logout
     * is noticed. It is never null after onCreate.
     */
    private String token;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already in place when the base class's
        // onCreate runs.
        pageName = "学院首页";
        super.onCreate(savedInstanceState);
        token = FileUtils.getToken();
        // A missing stored token is kept as "" so later TextUtils.isEmpty and equals checks need
        // no null case.
        if (token == null) {
            token = "";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.fragment_new_college_main, container, false);
        // Must run after inflation because it looks up the web view and header views inside
        // layout; it may also queue message 1, which builds the course tabs.
        getNotExamView();

        menuImageButton = layout.findViewById(R.id.menuImageButton);
        menuImageButton.setOnClickListener(this);
        ivMesagePrompt = layout.findViewById(R.id.ivMesagePrompt);
        ImageLoaderUtil.getInstance().loadCircleImage(FileUtils.getHeadUrl(), menuImageButton, R.mipmap.head_portrait);

        // Dimming overlay (dark grey at 60% alpha) reused by both popups; it is added to and
        // removed from whichever container is open at the time.
        shadowView = new View(getActivity());
        shadowView.setBackgroundColor(0xff232323);
        shadowView.setAlpha(0.6f);
        // Posted so the refresh runs after this method has returned the view, when the views found
        // above are ready.
        layout.post(() -> refreshFragment());
        return layout;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden){
            // A changed token while hidden means the user logged in, out or switched accounts, so
            // the screen falls back to the web view and goBack decides again which page to show.
            if (token == null || !token.equals(FileUtils.getToken())){
                token = FileUtils.getToken();
                layout.findViewById(R.id.vs_exam).setVisibility(View.INVISIBLE);
                layout.findViewById(R.id.vs_not_exam).setVisibility(View.VISIBLE);
                goBack();
            }
        }
        super.onHiddenChanged(hidden);
    }

    /**
     * Sets up the WebView and picks the first page: the apply page unless the entrance flag is "1"
     * and a token exists, in which case message 1 goes straight to the course tabs.
     */
    private void getNotExamView() {
        layout.findViewById(R.id.vs_exam).setVisibility(View.INVISIBLE);
        layout.findViewById(R.id.vs_not_exam).setVisibility(View.VISIBLE);
        webView = layout.findViewById(R.id.webView);
        backImage = layout.findViewById(R.id.backImage);
        backImage.setOnClickListener(this);
        headTitleNoExam = layout.findViewById(R.id.headTitleNoExam);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setTextZoom(100);
        webView.setWebViewClient(new MyWebViewClient());
        // Bridge methods are called by the WebView on its own background thread, not the UI
        // thread, so each one that touches views only posts a message code to handler: 0 title, 1
        // entered, 5 entered now, 3 token error, 6 login needed.
        webView.addJavascriptInterface(new Object() {
            @SuppressWarnings("unused")
            @JavascriptInterface
            public void changetitle(String json) {
                Message msg = Message.obtain();
                msg.what = 0;
                Bundle data = new Bundle();
                // The raw JSON string travels in the message bundle under "json" so handler case 0
                // can parse it on the main thread.
                data.putCharSequence("json", json);
                msg.setData(data);
                handler.sendMessage(msg);
            }

            @SuppressWarnings("unused")
            @JavascriptInterface
            public void is_entrance(String json) {
                handler.sendEmptyMessage(1);
            }

            @SuppressWarnings("unused")
            @JavascriptInterface
            public void entrance_success(String json) {
                handler.sendEmptyMessage(5);
            }

            @SuppressWarnings("unused")
            @JavascriptInterface
            public void alert(String json) {
                // Shows the page's "message" field as a toast; input that is empty or has no such
                // field is ignored, and malformed JSON is only logged.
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

            @SuppressWarnings("unused")
            @JavascriptInterface
            public void timeOutToken(String json) {
                Message msg = Message.obtain();
                msg.what = 3;
                Bundle data = new Bundle();
                data.putCharSequence("json", json);
                msg.setData(data);
                handler.sendMessage(msg);
            }

            @JavascriptInterface
            public void toLoginVC(String json) {
                handler.sendEmptyMessage(6);
            }
        }, "android");
        // Users not yet entered, or not logged in, get the apply page; the token goes in the query
        // string as URL-encoded JSON, e.g. token abc becomes ?%7B%22token%22%3A%22abc%22%7D.
        if (!"1".equals(FileUtils.getIsEntrance()) || TextUtils.isEmpty(FileUtils.getToken())) {
            String token;
            if (TextUtils.isEmpty(FileUtils.getToken())) {
                // "-1" marks "no login" and selects the plain URL with no query.
                token = "-1";
            } else {
                token = FileUtils.getToken();
            }
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("token", token);
            try {
                String data = URLEncoder.encode(jsonObject.toString(), "utf-8");
                if (token.equals("-1")) {
                    webView.loadUrl("file:///android_asset/apply.html");
                } else {
                    webView.loadUrl("file:///android_asset/apply.html?" + data);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * Called each time message 1 is handled, so it sets a new adapter on every call; the adapter's
     * constructor also resets fragmentList.
     */
    private void getExamView() {
        layout.findViewById(R.id.vs_not_exam).setVisibility(View.INVISIBLE);
        layout.findViewById(R.id.vs_exam).setVisibility(View.VISIBLE);
        layout.findViewById(R.id.college_content).setVisibility(View.VISIBLE);
        mTabLayout = layout.findViewById(R.id.tab_layout);
        filterView = layout.findViewById(R.id.filterView);
        filterLeftView = layout.findViewById(R.id.filterLeftView);
        layout.findViewById(R.id.imageButtonSort).setOnClickListener(this);
        sortImageView = layout.findViewById(R.id.sortImageView);

        college_content = layout.findViewById(R.id.college_content);

        college_content.setAdapter(new CollegePageAdapter(getChildFragmentManager()));
        // With three tabs, a limit of 2 keeps every page alive once created, so switching tabs
        // does not rebuild lists.
        college_content.setOffscreenPageLimit(2);
        // The tab labels come from the adapter's getPageTitle.
        mTabLayout.setupWithViewPager(college_content);
        layout.findViewById(R.id.ll_filter).setOnClickListener(this);
    }

    /**
     * Runs on the main thread and applies, in order of arrival, the UI changes requested by the
     * JavaScript bridge and by this fragment.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    try {
                        String json = msg.getData().getString("json");
                        JSONObject responseObject = new JSONObject(json);
                        // The back arrow is shown for any title other than the college home title,
                        // which is how isCanBack learns that the page has moved into a sub-page.
                        if (responseObject.has("title")) {
                            String title = responseObject.getString("title");
                            headTitleNoExam.setText(title);
                            if (!"妈省理工学院".equals(title)) {
                                backImage.setVisibility(View.VISIBLE);
                            } else {
                                backImage.setVisibility(View.INVISIBLE);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    menuImageButton.setVisibility(View.INVISIBLE);
                    ivMesagePrompt.setVisibility(View.GONE);
                    // A web sub-page fills the screen: menu, unread dot and host navigation are
                    // hidden until goBack or message 1 restores them.
                    callBack.naVigationIsShow(false);
                    break;
                }
                case 5:
                    startActivity(new Intent(getActivity(), CollegeElectiveActivity.class));
                    // continues into case 1 to show the course view
                case 1:
                    // Storing the flag means later starts go straight to the course tabs without
                    // loading the apply page.
                    FileUtils.setIsEntrance("1");
                    backImage.setVisibility(View.INVISIBLE);
                    menuImageButton.setVisibility(View.VISIBLE);
                    // Unread dot is shown only when the stored unread value is exactly "1".
                    if ("1".equals(FileUtils.getUnRead())) {
                        ivMesagePrompt.setVisibility(View.VISIBLE);
                    } else {
                        ivMesagePrompt.setVisibility(View.GONE);
                    }
                    headTitleNoExam.setText("妈省理工学院");
                    callBack.naVigationIsShow(true);
                    // Each call builds a new page adapter, and the adapter's constructor replaces
                    // fragmentList. The filter listener refreshes the lists the current adapter
                    // has instantiated, including reused ones.
                    getExamView();
                    break;
                case 3: {
                    try {
                        String json = msg.getData().getString("json");
                        JSONObject object = new JSONObject(json);
                        // getString turns a number into text, so a code of 401 matches whether the
                        // page sent it as a number or a string; with no "code" key a JSONException
                        // is thrown and caught, and no message is shown.
                        if ("401".equals(object.getString("code"))) {
                            // Clears the login data, tells other screens via the refresh
                            // broadcast, then leaves this screen.
                            FileUtils.logoutClearData();
                            ViewUtils.showMiddleToast("此账号在其他手机上登录过,请重新登录!");
                            getActivity().sendBroadcast(new Intent("com.renvovel.action.refresh_my_main"));
                            getActivity().onBackPressed();
                        } else {
                            if (object.has("msg")) {
                                ViewUtils.showMiddleToast(object.getString("msg"));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                // Reloads the apply page with the current token, using the same "-1" rule as
                // getNotExamView.
                case 4:
                    String token;
                    if (TextUtils.isEmpty(FileUtils.getToken())) {
                        token = "-1";
                    } else {
                        token = FileUtils.getToken();
                    }
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("token", token);
                    try {
                        String data = URLEncoder.encode(jsonObject.toString(), "utf-8");
                        if (token.equals("-1")) {
                            webView.loadUrl("file:///android_asset/apply.html");
                        } else {
                            webView.loadUrl("file:///android_asset/apply.html?" + data);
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
     * Lets the host decide whether a back press should go to goBack: true only while a web
     * sub-page title is showing the back arrow.
     */
    public boolean isCanBack() {
        return backImage != null && backImage.getVisibility() == View.VISIBLE;
    }

    /**
     * Resets the header to the home state, then shows the course tabs if the entrance flag is "1"
     * or else reloads the apply page.
     */
    public void goBack() {
        backImage.setVisibility(View.INVISIBLE);
        menuImageButton.setVisibility(View.VISIBLE);
        // Unlike message 1, this also requires a non-empty token before showing the unread dot.
        if (!TextUtils.isEmpty(FileUtils.getToken()) && "1".equals(FileUtils.getUnRead())) {
            ivMesagePrompt.setVisibility(View.VISIBLE);
        } else {
            ivMesagePrompt.setVisibility(View.GONE);
        }
        headTitleNoExam.setText("妈省理工学院");
        callBack.naVigationIsShow(true);
        if ("1".equals(FileUtils.getIsEntrance())) {
            handler.sendEmptyMessage(1);
        } else {
            String token;
            // Only a null token becomes "-1" here; an empty stored token still goes through the
            // query branch and is sent as an empty "token" value.
            if (FileUtils.getToken() != null) {
                token = FileUtils.getToken();
            } else {
                token = "-1";
            }
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("token", token);
            try {
                String urlData = URLEncoder.encode(jsonObject.toString(), "utf-8");
                if (token.equals("-1")) {
                    webView.loadUrl("file:///android_asset/apply.html");
                } else {
                    webView.loadUrl("file:///android_asset/apply.html?" + urlData);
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
            case R.id.imageButtonSort:
                // The shadow is placed in the pager's parent with the pager's layout params, so it
                // covers only the course list area.
                ViewGroup viewGroup = (ViewGroup) college_content.getParent();
                // The popup and its listeners are built once and reused; the viewGroup captured by
                // the dismiss listener is the one found on that first click.
                if (popupWindow2 == null) {
                    View popView = getActivity().getLayoutInflater().inflate(R.layout.pop_course_condition, null);
                    RadioGroup raGroup = popView.findViewById(R.id.radioGroup);
                    RadioGroup raForm = popView.findViewById(R.id.radioGroupForm);
                    // One listener serves both radio groups: the checked button id picks a sort or
                    // form value (for example buttonNew sets sort 2, buttonMedia sets form 2), and
                    // then every course list the current adapter has instantiated is told to
                    // refresh.
                    RadioGroup.OnCheckedChangeListener listener = (group, checkedId) -> {
                        switch (checkedId) {
                            case R.id.buttonHot:
                                screeningConditions.setSort(1);
                                break;
                            case R.id.buttonNew:
                                screeningConditions.setSort(2);
                                break;
                            case R.id.buttonIntelligent:
                                screeningConditions.setSort(0);
                                break;
                            case R.id.buttonPicture:
                                screeningConditions.setForm(1);
                                break;
                            case R.id.buttonMedia:
                                screeningConditions.setForm(2);
                                break;
                            case R.id.buttonUnlimited:
                                screeningConditions.setForm(0);
                                break;
                        }
                        // fragmentList is null until the first adapter is built; empty slots are
                        // skipped.
                        if (fragmentList != null) {
                            for (int i = 0; i < fragmentList.size(); i++) {
                                int key = fragmentList.keyAt(i);
                                CourseListFragment courseListFragment = fragmentList.get(key);
                                if (courseListFragment != null) {
                                    courseListFragment.setRefreshing();
                                }
                            }
                        }
                    };
                    raGroup.setOnCheckedChangeListener(listener);
                    raForm.setOnCheckedChangeListener(listener);
                    popupWindow2 = new PopupWindow(popView,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    popupWindow2.setFocusable(true);
                    popupWindow2.setAnimationStyle(R.style.PopWindowStyle);
                    popupWindow2.setBackgroundDrawable(new ColorDrawable());
                    // Undoes everything the show path below does: filter header restored, shadow
                    // removed, host dimming cancelled, sort icon reset.
                    popupWindow2.setOnDismissListener(() -> {
                        filterView.setVisibility(View.VISIBLE);
                        filterLeftView.setVisibility(View.INVISIBLE);
                        viewGroup.removeView(shadowView);
                        callBack.cancelZhezhao();
                        sortImageView.setImageResource(R.mipmap.sort_open);
                    });
                }
                popupWindow2.showAsDropDown(layout.findViewById(R.id.filterView));
                filterView.setVisibility(View.INVISIBLE);
                filterLeftView.setVisibility(View.VISIBLE);

                // Removing before adding avoids adding a view that already has a parent, which
                // addView rejects with an exception; cancelZhezhao before zhezhao keeps the host's
                // dimming calls paired.
                viewGroup.removeView(shadowView);
                callBack.cancelZhezhao();
                viewGroup.addView(shadowView, college_content.getLayoutParams());
                callBack.zhezhao();
                sortImageView.setImageResource(R.mipmap.sort_stop);
                break;
            case R.id.ll_filter:
                RelativeLayout rlExam = layout.findViewById(R.id.vs_exam);
                if (popupWindow == null) {
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    View popView = inflater.inflate(R.layout.pop_course_filter_new, null);

                    // Each menu item first dismisses the popup, whose dismiss listener removes the
                    // shadow, and then opens its activity.
                    View.OnClickListener listener = view1 -> {
                        popupWindow.dismiss();
                        switch (view1.getId()) {
                            case R.id.buttonElectiveCourses:
                                startActivity(new Intent(getActivity(), CollegeElectiveActivity.class));
                                break;
                            case R.id.buttonTurnProfession:
                                startActivity(new Intent(getActivity(), ChangeMajorH5Activity.class));
                                break;
                            case R.id.buttonRecord:
                                startActivity(new Intent(getActivity(), CollegeRecordActivity.class));
                                break;
                        }
                    };
                    popView.findViewById(R.id.buttonElectiveCourses).setOnClickListener(listener); //选课
                    popView.findViewById(R.id.buttonTurnProfession).setOnClickListener(listener); //转专业
                    popView.findViewById(R.id.buttonRecord).setOnClickListener(listener); //成绩
                    // Fixed 200dp wide menu opened just below the tapped filter button.
                    popupWindow = new PopupWindow(popView, ViewUtils.Dp2Px(200f), ViewGroup.LayoutParams.WRAP_CONTENT);
                    popupWindow.setFocusable(true);
                    popupWindow.setAnimationStyle(R.style.PopWindowStyle);
                    popupWindow.setBackgroundDrawable(new ColorDrawable());
                    popupWindow.setOnDismissListener(() -> {
                        rlExam.removeView(shadowView);
                        callBack.cancelZhezhao();
                    });
                }
                popupWindow.showAsDropDown(view);

                rlExam.removeView(shadowView);
                callBack.cancelZhezhao();
                // Here the shadow goes into vs_exam below the top bar, so the header stays
                // undimmed while the menu is open.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.BELOW, R.id.mainTop);
                rlExam.addView(shadowView, params);
                callBack.zhezhao();
                break;
            case R.id.menuImageButton:
                callBack.menuToggle();
                break;
        }
    }

    /**
     * Three fixed tabs, each a CourseListFragment created with its position as a string ("0", "1",
     * "2").
     */
    class CollegePageAdapter extends FragmentPagerAdapter {

        private List<CharSequence> list_Title;

        public CollegePageAdapter(@NonNull FragmentManager fm) {
            // With this behaviour only the selected page is resumed; the other pages kept in
            // memory stay started but not resumed.
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            list_Title = new LinkedList<CharSequence>() {{
                add("全部");
                add("主修课");
                add("\"商\"学院");
            }};
            // Replaces the outer fragmentList, so the filter listener always works on the lists of
            // the newest adapter.
            fragmentList = new SparseArray<CourseListFragment>(list_Title.size());
        }

        @NonNull
        @Override
        public Fragment getItem(int i) {
            // Creates and caches a list fragment the first time a position is asked for and
            // returns the cached one after that.
            CourseListFragment cf = fragmentList.get(i);
            if (cf == null) {
                cf = CourseListFragment.newInstance(String.valueOf(i));
                fragmentList.append(i, cf);
            }
            return cf;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The fragment manager may return a fragment it already holds rather than calling
            // getItem, so the returned item is stored to keep fragmentList pointing at the live
            // pages.
            Object item = super.instantiateItem(container, position);
            fragmentList.put(position, (CourseListFragment) item);
            return item;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return list_Title.get(position);
        }

        @Override
        public int getCount() {
            return list_Title.size();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement NewCollegeCallBack; if it does not, the cast fails with
        // a ClassCastException.
        callBack = (NewCollegeCallBack) activity;
        // Gives the host the same filter instance this fragment changes, so changes are visible to
        // it without another call.
        callBack.setFilter(screeningConditions);
    }

    /**
     * Reacts to login changes: cached token empty and stored token present means a login, so the
     * token is adopted and the entered or apply page shown; cached token present and stored token
     * empty means a logout, so the screen is reset. Both empty, or both non-empty even if
     * different, changes nothing here.
     */
    public void refreshFragment() {
        setMessagePrompt();
        if (TextUtils.isEmpty(token)) {
            if (!TextUtils.isEmpty(FileUtils.getToken())) {
                token = FileUtils.getToken();
                if ("1".equals(FileUtils.getIsEntrance())) {
                    handler.sendEmptyMessage(1);
                } else {
                    // In this branch the stored token was just checked as non-empty, so the query
                    // URL is the one that loads.
                    String token;
                    if (TextUtils.isEmpty(FileUtils.getToken())) {
                        token = "-1";
                    } else {
                        token = FileUtils.getToken();
                    }
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("token", token);
                    try {
                        String data = URLEncoder.encode(jsonObject.toString(), "utf-8");
                        if (token.equals("-1")) {
                            webView.loadUrl("file:///android_asset/apply.html");
                        } else {
                            webView.loadUrl("file:///android_asset/apply.html?" + data);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (TextUtils.isEmpty(FileUtils.getToken())) {
            token = FileUtils.getToken();
            layout.findViewById(R.id.vs_exam).setVisibility(View.INVISIBLE);
            layout.findViewById(R.id.vs_not_exam).setVisibility(View.VISIBLE);
            goBack();
        }
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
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
     * Safe to call before the view exists; the dot shows only when the menu button is visible, a
     * token is stored and the unread value is "1", so it stays hidden while a web sub-page is
     * open.
     */
    public void setMessagePrompt() {
        if (menuImageButton == null) {
            return;
        }
        if (menuImageButton.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(FileUtils.getToken())
                && "1".equals(FileUtils.getUnRead())) {
            ivMesagePrompt.setVisibility(View.VISIBLE);
        } else {
            ivMesagePrompt.setVisibility(View.GONE);
        }
    }

    /**
     * Reloads the round avatar from the stored head URL, falling back to the default portrait; it
     * does nothing before the view is created.
     */
    public void setMenuHeadImage() {
        if (menuImageButton != null) {
            ImageLoaderUtil.getInstance().loadCircleImage(FileUtils.getHeadUrl(), menuImageButton, R.mipmap.head_portrait);
        }
    }

    /**
     * Filled by CollegePageAdapter by tab position; read by the sort listener to refresh the
     * lists.
     */
    private SparseArray<CourseListFragment> fragmentList;

    /**
     * Implemented by the host activity: menu toggle, full-screen dimming on and off, showing or
     * hiding bottom navigation, showing the login dialog, and keeping the shared filter.
     */
    public interface NewCollegeCallBack {
        void menuToggle();

        void zhezhao();

        void cancelZhezhao();

        void naVigationIsShow(boolean isShow);

        void showLoginDialog();

        void setFilter(ScreeningConditions filter);

        ScreeningConditions getFilter();
    }

}
