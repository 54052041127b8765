package com.renvovel.knarfytrebil.player.adapter;

/**
 * The live room's gift list adapter. MyPlayActivity only declares a field of this type (its gift
 * panel is built by hand in initGiftImage), so nothing of it is used.
 */
public class RecycleViewAdapter {
}
