// Stand-in for the Pili video player's IMediaController (playback controls attached to a video
// view, not rebuilt): the stand-in view never drives the controls.
package com.pili.pldroid.player;

/**
 * The real interface declares methods.
 */
public interface IMediaController {
}
