package com.renvovel.knarfytrebil.player.module;

/**
 * A counsellor of the match constants reply. No screen reads its fields yet, so it declares none;
 * gson skips the payload.
 */
public class IndexConsultantInfo {
}
