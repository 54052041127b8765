/*
 * Edits the user's nickname. The current name arrives as the "nickname" extra. On save, the
 * trimmed text must consist only of digits, ASCII letters or CJK ideographs from U+4E00 to U+9FA5,
 * and then modifyNickname posts it as "new_name" with the stored access token. A zero response
 * code shows a success toast and broadcasts the update-userinfo action, with type 0 and the new
 * name as value.
 */
package com.renvovel.knarfytrebil.player.my;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.BaseActivity;
import com.renvovel.knarfytrebil.player.module.HttpCommonModule;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;

import java.util.HashMap;
import java.util.Map;

public class ModifyNicknameActivity extends BaseActivity implements View.OnClickListener {
    private ImageView clear = null;
    private EditText contentText = null;
    private TextView save;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_nickname);

        clear = (ImageView) findViewById(R.id.clear);
        contentText = (EditText) findViewById(R.id.contentText);
        save = (TextView) findViewById(R.id.save);

        contentText.setText(getIntent().getStringExtra("nickname"));

        clear.setOnClickListener(this);
        save.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backImage:
                finish();
                break;
            case R.id.clear:
                contentText.setText(null);
                break;
            case R.id.save:
                // Trimming happens before matching, so " Tom01 " passes while "Tom 01" fails on
                // the inner space. An empty field also fails, because the pattern needs one or
                // more characters.
                if (contentText.getText().toString().trim().matches("^[0-9a-zA-Z\\u4e00-\\u9fa5]+$")) {
                    modifyNickname();
                } else {
                    ViewUtils.showMiddleToast("请填写汉字、字母或数字");
                }
                break;
        }
    }

    public void modifyNickname() {
        Map map = new HashMap();
        map.put("new_name", contentText.getText().toString().trim());
        HttpUtil.http("https://api.player.example/client2/v1/usercenter/change-nickname?access-token=" + FileUtils.getToken(), map, new ResHandler<HttpCommonModule>() {
            @Override
            public void success(HttpCommonModule response) {
                if (response.getCode() == 0) {
                    ViewUtils.showMiddleToast("修改成功");

                    // The value is read from the field again here rather than taken from the
                    // request map.
                    Intent intent = new Intent("com.gracepay.action.update_userinfo");
                    intent.putExtra("type", 0);
                    intent.putExtra("value", contentText.getText().toString().trim());
                    sendBroadcast(intent);
                } else {
                    ViewUtils.showMiddleToast(response.getMsg());
                }
            }

            // Finishing here instead of in success means the screen is closed by the completion
            // callback, not only when the code is 0.
            @Override
            public void complete() {
                finish();
            }
        });
    }
}
