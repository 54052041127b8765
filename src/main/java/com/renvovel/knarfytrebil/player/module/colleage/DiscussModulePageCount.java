package com.renvovel.knarfytrebil.player.module.colleage;

/**
 * Discussion page of the other-class reply. No screen reads its fields yet, so it declares none;
 * gson skips the payload.
 */
public class DiscussModulePageCount {
}
