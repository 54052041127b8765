/*
 * Lets the user edit a custom name and hand it back to the calling screen. The old name arrives as
 * the "oldName" extra and prefills the field, and a delete icon clears it and is shown only while
 * the field has text. On save, the length from StringUtils.getLength must fall between 4 and 30,
 * and the text then goes back as the "newName" extra with result code 200. Otherwise a toast
 * reports the length together with the custom_tip hint.
 */
package com.renvovel.knarfytrebil.player.my;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.BaseActivity;
import com.renvovel.knarfytrebil.player.util.StringUtils;

public class CustomRelevanceNameActivity extends BaseActivity implements View.OnClickListener {

    private final String mPageName = "CustomRelevanceNameActivity";
    private EditText etCustomName;
    private ImageView ivDelete;
    private String oldName;

    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_relevance_name);
        findViewById(R.id.tv_save).setOnClickListener(this);
        etCustomName = (EditText) findViewById(R.id.et_custom_name);
        Intent intent = getIntent();
        if (intent != null) {
            oldName = intent.getStringExtra("oldName");
        }
        // The text is set before the watcher is attached, so this call never reaches onTextChanged
        // while ivDelete is still unassigned. The icon's first state is set by hand further down
        // instead.
        etCustomName.setText(oldName);
        etCustomName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    ivDelete.setVisibility(View.VISIBLE);
                } else {
                    ivDelete.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        ivDelete = (ImageView) findViewById(R.id.iv_delete);
        ivDelete.setOnClickListener(this);
        // Mirrors the watcher for the prefilled value, because the watcher only reacts to later
        // edits. A null or empty oldName starts with the icon hidden.
        if (TextUtils.isEmpty(oldName)) {
            ivDelete.setVisibility(View.INVISIBLE);
        } else {
            ivDelete.setVisibility(View.VISIBLE);
        }
        mContext = this;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backImage:
                finish();
                break;
            case R.id.iv_delete:
                // Emptying the field fires the watcher, which hides the delete icon.
                etCustomName.setText("");
                break;
            case R.id.tv_save:
                // A click on backImage closes the screen without setting any result, so the caller
                // keeps its old name.
                String content = etCustomName.getText().toString();
                int length = StringUtils.getLength(content);
                // Both ends are inclusive: a length of 4 or 30 is saved, while 3 or 31 is rejected
                // with the toast.
                if (length >= 4 && length <= 30) {
                    Intent intent = new Intent();
                    intent.putExtra("newName", content);
                    setResult(200, intent);
                    finish();
                } else {
                    Toast.makeText(this, "您输入的字符总数为:" + length + "\n" + getString(R.string.custom_tip), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }
}
