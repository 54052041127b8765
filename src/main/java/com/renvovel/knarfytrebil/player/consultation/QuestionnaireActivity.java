/*
 * Runs a consultation questionnaire screen: five radio-group questions, two of which reveal
 * follow-up groups, plus a third question answered by two checkboxes and a free-text field. The
 * two parent-question listeners show or hide the follow-up groups and clear them when hidden, so a
 * hidden group always submits as unanswered. On submit, onClick turns the form into an ordered
 * list of answer strings, rejects it with a toast if any visible question is unanswered, then
 * posts the list as JSON. A successful reply broadcasts a local refresh action and closes the
 * screen.
 */
package com.renvovel.knarfytrebil.player.consultation;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.BaseActivity;
import com.renvovel.knarfytrebil.player.module.HttpCommonModule;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class QuestionnaireActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The order sets the answer positions and the indices used below: 0 and 3 are parent
     * questions, 1 and 2 follow up 0, and 4 follows up 3.
     */
    private int ids[] = new int[]{R.id.first_one, R.id.first_one_second_one, R.id.first_one_second_two, R.id.first_two, R.id.first_two_second_one};
    private RadioGroup issueRadioGroups[] = new RadioGroup[ids.length];
    private CheckBox first_three_one;
    private CheckBox first_three_two;
    private EditText first_three_editText;
    private View ll_first_one_second_questions;
    private View ll_first_two_second_questions;
    /**
     * Rebuilt on every submit: positions 0 to 4 hold the radio answers, 5 the first checkbox flag,
     * and 6 the text from the second option or an empty string.
     */
    private List<String> answers = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_questionnaire);
        findViewById(R.id.backImage).setOnClickListener(this);
        findViewById(R.id.submit).setOnClickListener(this);
        for (int i = 0; i < ids.length; i++) {
            issueRadioGroups[i] = (RadioGroup) findViewById(ids[i]);
        }
        ll_first_one_second_questions = findViewById(R.id.ll_first_one_second_questions);
        ll_first_two_second_questions = findViewById(R.id.ll_first_two_second_questions);
        first_three_one = findViewById(R.id.first_three_one);
        first_three_two = findViewById(R.id.first_three_two);
        first_three_editText = findViewById(R.id.first_three_editText);

        // Choosing the second option of the first question hides its follow-ups and clears them,
        // so stale choices cannot be submitted or trip the completeness check.
        issueRadioGroups[0].setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.first_one_a:
                        ll_first_one_second_questions.setVisibility(View.VISIBLE);
                        issueRadioGroups[1].setVisibility(View.VISIBLE);
                        issueRadioGroups[2].setVisibility(View.VISIBLE);
                        break;
                    case R.id.first_one_b:
                        ll_first_one_second_questions.setVisibility(View.GONE);
                        issueRadioGroups[1].setVisibility(View.GONE);
                        issueRadioGroups[2].setVisibility(View.GONE);
                        issueRadioGroups[1].clearCheck();
                        issueRadioGroups[2].clearCheck();
                        break;
                }
            }
        });
        issueRadioGroups[3].setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.first_two_a:
                        ll_first_two_second_questions.setVisibility(View.VISIBLE);
                        issueRadioGroups[4].setVisibility(View.VISIBLE);
                        break;
                    case R.id.first_two_b:
                        ll_first_two_second_questions.setVisibility(View.GONE);
                        issueRadioGroups[4].setVisibility(View.GONE);
                        issueRadioGroups[4].clearCheck();
                        break;
                }
            }
        });
        // While the text box can still scroll, the parent is told not to intercept the touch, so
        // the box scrolls instead of the page; on finger lift the parent regains control.
        first_three_editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (canVerticalScroll(first_three_editText)) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    if (event.getAction() == MotionEvent.ACTION_UP)//当抬手的时候  不再赖皮
                    {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
                // Returning false leaves the event to the EditText's own handling, such as cursor
                // placement and scrolling.
                return false;
            }
        });

    }

    private boolean canVerticalScroll(EditText editText) {
        //scrollY > 0  可能能向上滑动
        //scrollY < 滚动的最大值 （文本区的高度 - 输入区的高度）可能能向下滑动
        int scrollY = editText.getScrollY();
        // The range is the laid-out text height minus the visible inner height; for example, text
        // 500 high in a box 300 high with 10 padding top and bottom gives 500 - 280 = 220.
        int scrollRange = editText.getLayout().getHeight() - (editText.getHeight() - editText.getCompoundPaddingTop() - editText.getCompoundPaddingBottom());
        // Zero means the text fits exactly, so there is nothing to scroll.
        if (scrollRange == 0) return false;
        // With range 220, scrollY 0 gives true because 0 < 219; the minus one leaves a one-pixel
        // margin at the bottom.
        return scrollY > 0 || scrollY < scrollRange - 1;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backImage:
                finish();
                break;
            case R.id.submit:
                // Cleared first because an earlier submit may have stopped partway and left
                // entries behind.
                answers.clear();
                for (int i = 0; i < issueRadioGroups.length; i++) {
                    // Each question starts at 0 for unanswered; a checked button replaces it with
                    // its child position plus one, so the first option is 1. Every child is cast
                    // to RadioButton.
                    answers.add(i, String.valueOf(0));
                    for (int j = 0; j < issueRadioGroups[i].getChildCount(); j++) {
                        RadioButton radioButton = (RadioButton) issueRadioGroups[i].getChildAt(j);
                        if (radioButton.isChecked()) {
                            answers.set(i, String.valueOf(j + 1));
                            break;
                        }
                    }
                    // Hidden follow-ups may stay at 0; only visible groups must have a choice, and
                    // the first missing one stops the submit.
                    if (issueRadioGroups[i].getVisibility() == View.VISIBLE && "0".endsWith(answers.get(i))) {
                        ViewUtils.showMiddleToast("请完善答案");
                        return;
                    }
                }
                // Position 5 is written before the checks below, so a rejected submit still leaves
                // it in the list until the next clear.
                answers.add(issueRadioGroups.length, first_three_one.isChecked() ? String.valueOf(1) : String.valueOf(0));
                if (first_three_two.isChecked()) {
                    String etContent = first_three_editText.getText().toString().trim();
                    // Picking the second option requires non-blank text after trimming.
                    if (TextUtils.isEmpty(etContent)) {
                        ViewUtils.showMiddleToast("请完善答案");
                        return;
                    }
                    answers.add(issueRadioGroups.length + 1, etContent);
                } else {
                    answers.add(issueRadioGroups.length + 1, "");
                }
                // At least one of the two checkboxes must be ticked, even when every radio
                // question is answered.
                if (!first_three_one.isChecked() && !first_three_two.isChecked()) {
                    ViewUtils.showMiddleToast("请完善答案");
                    return;
                }

                HashMap params = new HashMap();
                // The whole ordered list goes as a single JSON array string under one parameter,
                // so the server reads answers by position.
                params.put("answer", new Gson().toJson(answers));
                // The access token is read from storage at call time and appended to the request
                // URL.
                HttpUtil.http("https://api.example/client2/v2/counseling/sumbit-survey?access-token=" + FileUtils.getToken(), params, new ResHandler<HttpCommonModule>() {
                    @Override
                    public void success(HttpCommonModule result) {
                        super.success(result);
                        // Only code 0 counts as success; anything else shows the server's message
                        // and keeps the screen open so the user can retry.
                        if (result.getCode() == 0) {
                            // Other screens listening for this action can refresh once the
                            // questionnaire is done.
                            LocalBroadcastManager.getInstance(QuestionnaireActivity.this).sendBroadcast(new Intent("com.renvovel.consult.refresh.BROADCAST_ACTION_REFRESH_QUESTIONNAIRE_FINISH"));
                            ViewUtils.showMiddleToast("提交成功");
                            QuestionnaireActivity.this.finish();
                        } else {
                            ViewUtils.showMiddleToast(result.getMsg());
                        }
                    }

                    @Override
                    public void complete() {
                        super.complete();
                    }
                });
                break;
        }
    }
}
