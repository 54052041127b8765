// Stand-in for the Pili video player's PLOnVideoSizeChangedListener (video size callback, not
// rebuilt): the stand-in never calls it.
package com.pili.pldroid.player;

public interface PLOnVideoSizeChangedListener {
    void onVideoSizeChanged(int width, int height);
}
