package com.renvovel.knarfytrebil.player.module.colleage;

/**
 * An entry of the class map reply. No screen reads its fields yet, so it declares none; gson skips
 * the payload.
 */
public class MapClassInfo {
}
