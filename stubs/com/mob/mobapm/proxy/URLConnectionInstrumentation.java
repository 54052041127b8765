// Stand-in for Mob APM's URLConnectionInstrumentation (connection monitoring, not rebuilt): hands
// back the connection unchanged.
package com.mob.mobapm.proxy;

import java.net.URLConnection;

public class URLConnectionInstrumentation {
    public static URLConnection openConnection(URLConnection connection) {
        return connection;
    }
}
