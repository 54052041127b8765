/*
 * Lets the user pick one of three roles before the guide pages. Each role button sets flag and
 * swaps the three indicator images so only the chosen one shows as selected, and it enables the
 * confirm button. On confirm, the role is saved as "1", "2" or "3" through
 * FileUtils.setRoleChoose, which decides the image set in PageGuideActivity. The screen then opens
 * PageGuideActivity and finishes.
 */
package com.renvovel.knarfytrebil.player.login;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.BaseActivity;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.ViewUtils;

public class RoleChooseActivity extends BaseActivity {

    private ImageView mTitleStudentImage, mTitleParentImage, mTitleNormalStudentImage;
    private Button mRoleLogin;

    // 0 - 未选择角色 1 - 家长 2 - 学生 3 - 普通用户
    private int flag = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // pageName is a field inherited from BaseActivity and is set before super.onCreate.
        pageName = "角色选择";

        getWindow().setBackgroundDrawableResource(R.color.white);
        setWindowStatusBarColor(Color.TRANSPARENT);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_role_choose);

        mTitleStudentImage = findViewById(R.id.iv_student);
        mTitleParentImage = findViewById(R.id.iv_parent);
        mTitleNormalStudentImage = findViewById(R.id.iv_normal_user);
        mRoleLogin = findViewById(R.id.sureButton);

        // Each of the three role listeners follows the same pattern: enable confirm, set flag,
        // then mark its own indicator selected and the other two unselected, so the last tap
        // always wins.
        findViewById(R.id.imageButtonParent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRoleLogin.setEnabled(true);
                flag = 1;
                mTitleParentImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.identity_selected));
                mTitleStudentImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.identity_noselected));
                mTitleNormalStudentImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.identity_noselected));
            }
        });

        findViewById(R.id.imageButtonStudent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRoleLogin.setEnabled(true);
                flag = 2;
                mTitleStudentImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.identity_selected));
                mTitleParentImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.identity_noselected));
                mTitleNormalStudentImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.identity_noselected));
            }
        });

        findViewById(R.id.imageButtonNormalUser).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRoleLogin.setEnabled(true);
                flag = 3;
                mTitleNormalStudentImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.identity_selected));
                mTitleStudentImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.identity_noselected));
                mTitleParentImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.identity_noselected));
            }
        });

        mRoleLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One intent serves all three roles; only the stored role string differs between
                // the cases.
                Intent intent = new Intent(RoleChooseActivity.this, PageGuideActivity.class);
                switch (flag) {
                    case 1:
                        // The stored string is the same number as flag, so "1" gives the parent
                        // guide images and "2" the student images, while "3" falls to the common
                        // set in PageGuideActivity.
                        FileUtils.setRoleChoose("1");
                        startActivity(intent);
                        // Finishing means Back from the guide cannot return to role selection.
                        finish();
                        break;
                    case 2:
                        FileUtils.setRoleChoose("2");
                        startActivity(intent);
                        finish();
                        break;
                    case 3:
                        FileUtils.setRoleChoose("3");
                        startActivity(intent);
                        finish();
                        break;
                    default:
                        // Reached when confirm is tapped while flag is still 0, that is, before
                        // any role was picked; the screen stays open.
                        ViewUtils.showMiddleToast("请选择");
                        break;
                }
            }
        });
    }

}
