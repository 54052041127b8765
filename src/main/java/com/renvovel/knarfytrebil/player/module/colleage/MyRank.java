package com.renvovel.knarfytrebil.player.module.colleage;

/**
 * The user's own place in the rank reply. No screen reads its fields yet, so it declares none; gson
 * skips the payload.
 */
public class MyRank {
}
