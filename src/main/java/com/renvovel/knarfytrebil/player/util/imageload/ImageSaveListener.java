/*
 * Receives the outcome of an image save, with one callback for success and one for failure.
 */
package com.renvovel.knarfytrebil.player.util.imageload;

public interface ImageSaveListener {
    void onSaveSuccess();
    void onSaveFail();
}
