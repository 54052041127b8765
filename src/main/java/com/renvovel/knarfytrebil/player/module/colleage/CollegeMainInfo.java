package com.renvovel.knarfytrebil.player.module.colleage;

/**
 * Payload of the college home reply. No screen reads its fields yet, so it declares none; gson
 * skips the payload.
 */
public class CollegeMainInfo {
}
