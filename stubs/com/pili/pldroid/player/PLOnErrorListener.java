// Stand-in for the Pili video player's PLOnErrorListener (playback error callback, not rebuilt):
// the stand-in never calls it.
package com.pili.pldroid.player;

public interface PLOnErrorListener {
    boolean onError(int errorCode);
}
