// Small working replacement for the project's vendored sliding menu (SlidingMenu, a side drawer): the
// content view lies above a menu view; showMenu() slides the content aside to uncover the menu (the
// secondary menu from the other side), showContent() slides it back.
package com.renvovel.knarfytrebil.player.third3.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Moves only when one of its methods is called; it has no touch handling, so a swipe neither opens
 * nor closes a menu here, unlike SlidingMenu, which lets the user drag the content aside with a
 * finger.
 */
public class SlidingMenu extends FrameLayout {

    /** Part of the width the content moves aside when a menu is shown. */
    private static final float MENU_SHARE = 0.8f;

    private View menu;
    private View secondaryMenu;
    private View content;
    /** 0: content shown, 1: menu shown, -1: secondary menu shown. */
    private int showing;

    public SlidingMenu(Context context) {
        super(context);
    }

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMenu(View view) {
        menu = replace(menu, view, 0);
        updateViews();
    }

    public void setSecondaryMenu(View view) {
        secondaryMenu = replace(secondaryMenu, view, menu != null ? 1 : 0);
        updateViews();
    }

    public void setContent(View view) {
        content = replace(content, view, getChildCount());
        updateViews();
    }

    private View replace(View old, View view, int index) {
        if (old != null) {
            removeView(old);
        }
        if (view != null) {
            addView(view, Math.min(index, getChildCount()), new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return view;
    }

    public void showMenu() {
        if (menu != null) {
            showing = 1;
            updateViews();
        }
    }

    public void showSecondaryMenu() {
        if (secondaryMenu != null) {
            showing = -1;
            updateViews();
        }
    }

    public void showContent() {
        showing = 0;
        updateViews();
    }

    public void toggle() {
        if (showing == 0) {
            showMenu();
        } else {
            showContent();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateViews();
    }

    private void updateViews() {
        if (menu != null) {
            menu.setVisibility(showing == 1 ? VISIBLE : INVISIBLE);
        }
        if (secondaryMenu != null) {
            secondaryMenu.setVisibility(showing == -1 ? VISIBLE : INVISIBLE);
        }
        if (content != null) {
            float shift = getWidth() * MENU_SHARE;
            content.animate().translationX(showing * shift).setDuration(250).start();
        }
    }
}
