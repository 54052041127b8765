/*
 * Exposes the application's custom permission name as a compile-time string constant.
 */
package com.renvovel.knarfytrebil.player;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.renvovel.knarfytrebil.player.permission.JPUSH_MESSAGE";
    }
}
