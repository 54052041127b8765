package com.renvovel.knarfytrebil.player.module.colleage;

/**
 * An uploaded image of the upload reply. No screen reads its fields yet, so it declares none; gson
 * skips the payload.
 */
public class UploadImageInfo {
}
