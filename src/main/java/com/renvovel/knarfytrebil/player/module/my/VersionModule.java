/*
 * Typed site/version reply: the shared reply fields come from HttpCommonModule, and data, the
 * VersionInfo, stays null unless the reply sets it.
 */
package com.renvovel.knarfytrebil.player.module.my;

import com.renvovel.knarfytrebil.player.module.HttpCommonModule;
import com.renvovel.knarfytrebil.player.module.VersionInfo;

/**
 * Reply of site/version; data is the latest version.
 */
public class VersionModule extends HttpCommonModule {

    private VersionInfo data;

    public VersionInfo getData() {
        return data;
    }
}
