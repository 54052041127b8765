/*
 * Two-button dialog with configurable text. The content and button labels are stored by setters
 * and applied only when the view is created, so they must be set before show. Either button runs
 * its optional callback and then dismisses the dialog. An empty cancel label hides the cancel
 * button and its divider. The window width is set to 80% of the screen on each resume.
 */
package com.renvovel.knarfytrebil.player.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.util.ViewUtils;

/**
 * Android 两个按钮的Dialog
 */
public class CommonDialog extends DialogFragment implements View.OnClickListener {

    private Button confirm = null;
    private Button cancel = null;
    private CallBack callBack = null;
    private CancelBack cancelBack = null;
    private String content = null;
    private String confirmString = "确定";
    private String cancelString = "取消";
    private TextView textView = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);//设置无标题
        //设置透明背景
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        //从布局文件获取视图
        View view = inflater.inflate(R.layout.common_dialog_1, null);

        confirm = (Button) view.findViewById(R.id.confirm);
        cancel = (Button) view.findViewById(R.id.cancel);
        textView = (TextView) view.findViewById(R.id.content);
        textView.setText(content);

        //监听器
        confirm.setOnClickListener(this);
        cancel.setOnClickListener(this);

        confirm.setText(confirmString);
        cancel.setText(cancelString);

        // Hiding both the button and the line leaves a single confirm button.
        if (TextUtils.isEmpty(cancelString)) {
            cancel.setVisibility(View.GONE);
            view.findViewById(R.id.line).setVisibility(View.GONE);
        }
        return view;

    }

    @Override
    public void onResume() {
        // Set in onResume, after the dialog window exists, and applied again whenever the dialog
        // resumes; for example, a 1080-pixel screen gives 864.
        getDialog().getWindow().setLayout((int) (ViewUtils.getScreenWidth() * 0.8f), WindowManager.LayoutParams.WRAP_CONTENT);
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.confirm:
                if (callBack != null) callBack.confirm();
                break;
            case R.id.cancel:
                if (cancelBack != null) cancelBack.cancel();
                break;
        }
        // Runs for either button, after that button's callback.
        dismiss();
    }

    public void setCallBack(CallBack back) {
        this.callBack = back;
    }

    /**
     * Overloaded by interface type: a CallBack is the confirm action and a CancelBack is the
     * cancel action.
     */
    public void setCallBack(CancelBack back) {
        this.cancelBack = back;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * An empty confirm label keeps the current one, but the cancel label is always replaced, so
     * null or "" hides the cancel button.
     */
    public void setConfirmAndCancel(String confirm, String cancel) {
        if (!TextUtils.isEmpty(confirm))
            this.confirmString = confirm;
        this.cancelString = cancel;
    }


    public interface CallBack {
        void confirm();
    }

    public interface CancelBack {
        void cancel();
    }
}
