/*
 * Lets the user pick a city, either from a list loaded from a bundled SQLite database or from the
 * city the location service reports, then returns or saves the choice. initDate reads the names on
 * a worker thread, sorts them by the key PinyinUtil derives and reapplies the search box text.
 * onTextChanged filters listAll into list, which MyAdapter shows with letter headers and SideBar
 * jumps through. currentIndex holds the single current choice shared by item clicks, the location
 * row and the save button. Location lookup starts only after the coarse location permission is
 * granted.
 */
package com.renvovel.knarfytrebil.player.my;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.BaseActivity;
import com.renvovel.knarfytrebil.player.module.CityModule;
import com.renvovel.knarfytrebil.player.module.HttpCommonModule;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.PinyinUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.renvovel.knarfytrebil.player.util.permission.RxPermissions;
import com.renvovel.knarfytrebil.player.view.SideBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CityActivity extends BaseActivity implements TextWatcher, View.OnClickListener {
    /**
     * Name of the private copy that openDatabase creates in the app's files directory and then
     * opens.
     */
    private String dbname = "city.db";
    private SQLiteDatabase database = null;
    private ListView listView = null;
    /**
     * Rows the adapter currently shows: listAll itself when the search box is empty, otherwise a
     * filtered subset; a non-negative currentIndex is a position in this list.
     */
    private List<CityModule> list = null;
    /**
     * Every loaded city, sorted by key; each filter starts from this list, so hidden cities come
     * back when the text is cleared.
     */
    private List<CityModule> listAll = new ArrayList<>();
    /**
     * Buffer the loader fills; after loading, list and listAll point to this same object.
     */
    private List<CityModule> tempList = null;
    private SideBar bar = null;
    private TextView textView = null;
    private MyAdapter adapter = null;
    private EditText editText = null;
    private ProgressBar progressBar = null;
    private TextView locationCity = null;
    private LinearLayout myLocation = null;
    LocationClient locationClient = null;
    private BDAbstractLocationListener listener = new MyLocationListener();
    /**
     * Set by the location listener once it has filled the city label; until then clicks on the
     * location row do nothing, and afterwards later results don't overwrite the label.
     */
    private boolean flag = false;
    // 保存选中的city
    private TextView save = null;
    /**
     * Read from the fromLogin intent extra; decides whether saving a list city posts it to the
     * server or returns it as the activity result.
     */
    private boolean fromLogin = false;
    // 保存选中的下标
    private int currentIndex = -1;
    private ImageView localImage = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city);
        fromLogin = getIntent().getBooleanExtra("fromLogin", false);
        locationCity = (TextView) findViewById(R.id.locationCity);
        myLocation = (LinearLayout) findViewById(R.id.myLocation);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        localImage = (ImageView) findViewById(R.id.localImage);
        myLocation.setOnClickListener(this);
        save = (TextView) findViewById(R.id.save);
        save.setOnClickListener(this);
        listView = (ListView) findViewById(R.id.listView);
        list = new ArrayList<>();
        tempList = new ArrayList<>();
        textView = (TextView) findViewById(R.id.textView);
        bar = (SideBar) findViewById(R.id.bar);
        editText = (EditText) findViewById(R.id.editText);
        editText.addTextChangedListener(this);
        bar.setTextView(textView);
        // Jumps to the first row whose key starts with the touched letter; -1 means no row has
        // that letter, so the list stays where it is.
        bar.setOnTouchingLetterChangedListener((s) -> {
            int position = adapter.getPositionForSection(s.charAt(0));
            if (position != -1) {
                listView.setSelection(position);
            }
        });
        adapter = new MyAdapter();
        listView.setAdapter(adapter);
        // Keeps at most one chosen city: clicking the chosen row clears it, and clicking another
        // row moves the choice and hides the located-city mark. For example, with row 3 chosen,
        // clicking row 5 clears row 3's flag, sets row 5's and makes currentIndex 5.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (position == currentIndex) {
                list.get(position).setSelect(false);
                currentIndex = -1;
            } else {
                if (currentIndex >= 0) {
                    list.get(currentIndex).setSelect(false);
                }
                if (currentIndex == -2) {
                    localImage.setVisibility(View.GONE);
                }
                list.get(position).setSelect(true);
                currentIndex = position;
            }
            adapter.notifyDataSetChanged();
        });
        // Loads on a background thread. Until it finishes, list and listAll are empty.
        initDate();
        locationClient = new LocationClient(this);
        locationClient.registerLocationListener(listener);
        // The location client is configured and started on a new thread only when the permission
        // is granted; otherwise only a message is shown and the label stays unset.
        new RxPermissions(this).request(Manifest.permission.ACCESS_COARSE_LOCATION).subscribe((b) -> {
            if (b) {
                new Thread() {
                    @Override
                    public void run() {
                        initLocation();
                        locationClient.start();
                    }
                }.start();
            } else {
                ViewUtils.showMiddleToast(getString(R.string.gps_toast));
            }
        });
    }

    public void initDate() {
        new Thread() {
            @Override
            public void run() {
                openDatabase();
                Cursor cursor = database.rawQuery("select name from citys", null);
                String name = "";
                CityModule cityModule = null;
                while (cursor.moveToNext()) {
                    name = cursor.getString(cursor.getColumnIndex("name"));
                    // Names containing a dot are skipped; every other name gets a key from
                    // PinyinUtil, which the sort, the letter headers and the search prefix match
                    // all use.
                    if (name.contains(".")) {
                        continue;
                    }
                    cityModule = new CityModule();
                    cityModule.setCityName(name);
                    cityModule.setCityPinyin(PinyinUtil.getEveryHanziDaxie(name));
                    tempList.add(cityModule);
                }
                // Sorting by key puts rows with the same first letter next to each other, which
                // the adapter's headers and section lookup rely on.
                Collections.sort(tempList, (o1, o2) -> o1.getCityPinyin().compareTo(o2.getCityPinyin()));
                listAll = tempList;
                list = tempList;
                // Text typed while loading filters the loaded list.
                runOnUiThread(() -> onTextChanged(editText.getText(), 0, 0, 0));
            }
        }.start();
    }

    /**
     * On first run the asset is copied into the app's private files directory, and the method
     * calls itself to open the copy, the file that openFileOutput(dbname) writes.
     */
    public void openDatabase() {
        // An existing file is opened as it is, so the asset is copied only when the private copy
        // is missing.
        File file = getFileStreamPath(dbname);
        if (file.exists()) {
            database = SQLiteDatabase.openOrCreateDatabase(file, null);
        } else {
            try {
                InputStream inputStream = getAssets().open("city.db");
                FileOutputStream fileOutputStream = openFileOutput(dbname, MODE_PRIVATE);
                // Copies in 1024-byte chunks until read returns no more bytes.
                byte buffer[] = new byte[1024];
                int length = 0;
                while ((length = inputStream.read(buffer)) > 0) {
                    fileOutputStream.write(buffer, 0, length);
                }
                inputStream.close();
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            openDatabase();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        List<CityModule> tempsList = new ArrayList<>();
        // Empty text shows the whole list again and takes the chosen row's position in listAll
        // from its select flag.
        if (s == null || "".equals(s.toString())) {
            list = listAll;
            for (int i = 0; i < listAll.size(); i++) {
                if (listAll.get(i).isSelect()) {
                    currentIndex = i;
                }
            }
        } else {
            // A city stays when its name contains the text or its key starts with the text in
            // upper case; for example, typing b keeps every key that starts with B.
            for (CityModule module : listAll) {
                if (module.getCityName().contains(s.toString())) {
                    tempsList.add(module);
                } else if (module.getCityPinyin().startsWith(s.toString().toUpperCase())) {
                    tempsList.add(module);
                } else {
                    // A chosen city that the filter hides is no longer chosen.
                    module.setSelect(false);
                }
            }
            list = tempsList;
            // Positions in the filtered list do not line up with earlier positions, so a list
            // choice is found again from the select flags. A located-city choice (-2) is not a
            // list position, so it stays.
            if (currentIndex != -2) {
                currentIndex = -1;
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).isSelect()) {
                        currentIndex = i;
                    }
                }
            }
        }
        // Redraws the rows and headers for whichever list was just assigned.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Adapter over list that also serves as a section indexer, using the char code of a key's
     * first character as the section number.
     */
    private class MyAdapter extends BaseAdapter implements SectionIndexer {

        public class ListItem {
            public TextView index;
            public TextView content;
            public ImageView select;
        }

        @Override
        public int getCount() {
            // Reads the field on every call, so the adapter follows whichever list onTextChanged
            // or the loader last assigned.
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItem listItem;
            // Recycled rows carry their child views in a ListItem tag, so the lookups run only
            // when a row is first inflated.
            if (convertView == null) {
                listItem = new ListItem();
                convertView = getLayoutInflater().inflate(R.layout.listitem_city, null);
                listItem.index = (TextView) convertView.findViewById(R.id.index);
                listItem.content = (TextView) convertView.findViewById(R.id.content);
                listItem.select = (ImageView) convertView.findViewById(R.id.select);
                listItem.select.setOnClickListener(CityActivity.this);
                convertView.setTag(listItem);
            } else {
                listItem = (ListItem) convertView.getTag();
            }
            if (list.get(position).isSelect()) {
                listItem.select.setVisibility(View.VISIBLE);
            } else {
                listItem.select.setVisibility(View.GONE);
            }
            listItem.content.setText(list.get(position).getCityName());
            int section = getSectionForPosition(position);
            // A letter header shows only on the first row of its section. For example, with keys
            // AX, AY and BZ at rows 0 to 2, rows 0 and 1 share section 'A', getPositionForSection
            // returns 0, so only row 0 shows A, and row 2 shows B.
            if (position == getPositionForSection(section)) {
                listItem.index.setText(list.get(position).getCityPinyin().charAt(0) + "");
                listItem.index.setVisibility(View.VISIBLE);
            } else {
                listItem.index.setVisibility(View.GONE);
            }
            return convertView;
        }

        @Override
        public Object[] getSections() {
            // Returns no section labels; the header letters are read from the rows themselves.
            return new Object[0];
        }

        @Override
        public int getPositionForSection(int section) {
            // Linear scan for the first row in the section, returning -1 when there is none; the
            // side bar callback checks for that.
            for (int i = 0; i < getCount(); i++) {
                if (getSectionForPosition(i) == section) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public int getSectionForPosition(int position) {
            return list.get(position).getCityPinyin().charAt(0);
        }
    }

    /**
     * Applies the request options; the permission thread calls it before locationClient.start() so
     * the first request uses them.
     */
    final void initLocation() {
        LocationClientOption option = new LocationClientOption(); // 配置定位SDK各配置参数
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy); // 设置定位模式
        option.setCoorType("gcj02"); // 设置返回的坐标类型
        option.setScanSpan(0); // 设置发起定位请求的间隔
        option.setIsNeedAddress(true); // 返回经纬度是否需要地址信息
        option.setOpenGps(true); // 设置是否需要使用GPS。
        option.setIgnoreKillProcess(true); // 设置stop的时候是否不杀死定位进程
        option.setEnableSimulateGps(true);
        option.setIsNeedLocationDescribe(true);
        locationClient.setLocOption(option);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops location updates and detaches the listener once the screen is no longer visible.
        locationClient.unRegisterLocationListener(listener);
        locationClient.stop();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.myLocation:
                // The location row works only after a result set the label; the first click
                // chooses the located city and clears any list choice, and a second click clears
                // it.
                if (flag) {
                    if (currentIndex != -2) {
                        localImage.setVisibility(View.VISIBLE);
                        if (currentIndex != -1) {
                            list.get(currentIndex).setSelect(false);
                        }
                        currentIndex = -2;
                        adapter.notifyDataSetChanged();
                    } else {
                        localImage.setVisibility(View.GONE);
                        currentIndex = -1;
                    }
                }
                break;
            case R.id.save:
                // With nothing chosen, the screen stays open and only a message is shown.
                if (currentIndex == -1) {
                    ViewUtils.showMiddleToast("所在城市不能为空哦");
                } else if (currentIndex == -2) {
                    Intent intent = new Intent();
                    // The listener writes the label as the city followed by " GPS", so the text
                    // before the first space is the city.
                    intent.putExtra("city", locationCity.getText().toString()
                            .substring(0, locationCity.getText().toString().indexOf(" ")));
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    // From login, the chosen name is posted to the server and the screen closes
                    // right away; the response handler shows the result and, on code 0, broadcasts
                    // the new city with type 3.
                    if (fromLogin) {
                        // 调用接口保存
                        Map<String, Object> params = new HashMap<>();
                        params.put("content", list.get(currentIndex).getCityName());
                        params.put("type", "address");
                        HttpUtil.http("https://t-api.example/client2/v1/usercenter/set-user?access-token="
                                + FileUtils.getToken(), params, new ResHandler<HttpCommonModule>() {
                            @Override
                            public void success(HttpCommonModule module) {
                                if (module.getCode() == 0) {
                                    ViewUtils.showMiddleToast("保存成功");
                                    // 发送广播更新个人信息
                                    Intent intent = new Intent("com.gracepay.action.update_userinfo");
                                    intent.putExtra("type", 3);
                                    intent.putExtra("value", list.get(currentIndex).getCityName());
                                    sendBroadcast(intent);
                                } else {
                                    ViewUtils.showMiddleToast(module.getMsg());
                                }
                            }
                        });
                        finish();
                    } else {
                        // Otherwise the chosen name goes back to the caller in the city extra.
                        String cityName = list.get(currentIndex).getCityName();
                        Intent intent = new Intent();
                        intent.putExtra("city", cityName);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
                break;
            case R.id.backImage:
                finish();
                break;
        }
    }

    /**
     * Handles each result by its type code: the first two branches fill the city label, hide the
     * progress bar and set flag once; the others only show a message, most of them only while flag
     * is unset.
     */
    private class MyLocationListener extends BDAbstractLocationListener {
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            if (bdLocation.getLocType() == 61) {
                if (!flag) {
                    locationCity.setText(bdLocation.getCity() + " GPS");
                    progressBar.setVisibility(View.GONE);
                    ViewUtils.showMiddleToast("GPS定位成功!" + bdLocation.getCity() + bdLocation.getLocationDescribe());
                    flag = true;
                }
            } else if (bdLocation.getLocType() == 161) {
                if (!flag) {
                    locationCity.setText(bdLocation.getCity() + " GPS");
                    progressBar.setVisibility(View.GONE);
                    ViewUtils.showMiddleToast("网络定位成功!" + bdLocation.getCity() + bdLocation.getLocationDescribe());
                    flag = true;
                }
            } else if (bdLocation.getLocType() == 66) {
                ViewUtils.showMiddleToast("请开启网络");
            } else if (bdLocation.getLocType() == 167) {
                if (!flag) {
                    ViewUtils.showMiddleToast("服务端网络定位失败");
                }
            } else if (bdLocation.getLocType() == 63) {
                if (!flag) {
                    ViewUtils.showMiddleToast("定位失败，请检查网络是否通畅");
                }
            } else if (bdLocation.getLocType() == 62) {
                if (!flag) {
                    ViewUtils.showMiddleToast("定位失败");
                }
            }
        }
    }
}
