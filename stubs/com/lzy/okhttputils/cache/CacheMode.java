// Small working replacement for okhttp-OkGo's older CacheMode (request cache policy): DEFAULT leaves
// caching to HTTP itself, so answers always come from the network.
package com.lzy.okhttputils.cache;

public enum CacheMode {
    /**
     * The real enum has more modes.
     */
    DEFAULT
}
