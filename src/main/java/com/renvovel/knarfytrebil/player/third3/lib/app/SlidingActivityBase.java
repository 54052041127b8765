/*
 * Contract for an activity that hosts a SlidingMenu. It supplies the view shown behind the main
 * content, exposes the menu, and opens, closes or toggles the primary and secondary menus.
 */
package com.renvovel.knarfytrebil.player.third3.lib.app;

import android.view.View;
import android.view.ViewGroup;

import com.renvovel.knarfytrebil.player.third3.lib.SlidingMenu;

public interface SlidingActivityBase {

	public void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams);

	public void setBehindContentView(View view);

	public void setBehindContentView(int layoutResID);

	public SlidingMenu getSlidingMenu();

	public void toggle();

	public void showContent();

	public void showMenu();

	public void showSecondaryMenu();

	public void setSlidingActionBarEnabled(boolean b);

}
