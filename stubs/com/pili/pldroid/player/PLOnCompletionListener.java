// Stand-in for the Pili video player's PLOnCompletionListener (playback end callback, not
// rebuilt): the stand-in never calls it.
package com.pili.pldroid.player;

public interface PLOnCompletionListener {
    void onCompletion();
}
