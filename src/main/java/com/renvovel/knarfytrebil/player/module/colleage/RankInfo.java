package com.renvovel.knarfytrebil.player.module.colleage;

/**
 * An entry of the rank reply. No screen reads its fields yet, so it declares none; gson skips the
 * payload.
 */
public class RankInfo {
}
