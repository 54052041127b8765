/*
 * A TextView styled as a pill-shaped follow button whose text, text colour and outline colour all
 * come from one boolean. Every setAttent call rebuilds the look through refresh(). The constructor
 * also runs refresh() once, which gives the unfollowed state.
 */
package com.renvovel.knarfytrebil.player.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Follow button: "+ 关注" in orange when not followed, "已关注" in grey when followed. It does not
 * toggle itself; the owner calls setAttent with the server's answer.
 */
public class AttentView extends TextView {

    private static final int COLOR_FOLLOW = 0xFFFF832C;
    private static final int COLOR_FOLLOWED = 0xFF999999;

    private boolean attent;

    public AttentView(Context context) {
        this(context, null);
    }

    public AttentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AttentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // Padding is 10 dp left and right and 3 dp top and bottom, converted to px by dp().
        int h = dp(10);
        int v = dp(3);
        setPadding(h, v, h, v);
        // Clickable so it takes touches even before a listener is set.
        setClickable(true);
        refresh();
    }

    public boolean isAttent() {
        return attent;
    }

    public void setAttent(boolean attent) {
        this.attent = attent;
        refresh();
    }

    private void refresh() {
        int color = attent ? COLOR_FOLLOWED : COLOR_FOLLOW;
        setText(attent ? "已关注" : "+ 关注");
        setTextColor(color);
        // A new drawable on each refresh, with a 12 dp corner radius and a 1 dp outline in the
        // same colour as the text.
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(12));
        bg.setStroke(dp(1), color);
        setBackground(bg);
    }

    private int dp(float value) {
        // applyDimension returns a float and the cast drops the fraction, so 1.5 dp at density 1
        // becomes 1 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
