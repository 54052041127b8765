/*
 * A bare FrameLayout that fulfils IMediaController, so it can be passed wherever a controller is
 * required; the constructor only stores the fast-forward flag.
 */
package com.renvovel.knarfytrebil.player.classlive;

import android.content.Context;
import android.widget.FrameLayout;

import com.pili.pldroid.player.IMediaController;

/**
 * Playback controls handed to the replay screen's video view. The video player is a stand-in that
 * never drives its controller, so this view has no controls of its own; useFastForward is kept
 * for the caller's signature.
 */
public class MediaController extends FrameLayout implements IMediaController {

    private final boolean useFastForward;

    public MediaController(Context context, boolean useFastForward) {
        super(context);
        this.useFastForward = useFastForward;
    }
}
