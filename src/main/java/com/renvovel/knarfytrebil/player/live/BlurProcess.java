package com.renvovel.knarfytrebil.player.live;

import android.graphics.Bitmap;

// Common interface for blur implementations.
interface BlurProcess {
    /**
     * Each implementation defines the valid radius range and whether the original bitmap is
     * reused.
     */
    public Bitmap blur(Bitmap original, float radius);
}
