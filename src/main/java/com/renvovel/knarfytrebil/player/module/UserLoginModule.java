/*
 * Adds a LoginInfo payload to the common reply fields inherited from HttpCommonModule.
 */
package com.renvovel.knarfytrebil.player.module;

/**
 * Reply of login, binding and third-party sign-in; data holds the token and account flags.
 */
public class UserLoginModule extends HttpCommonModule {

    private LoginInfo data;

    public LoginInfo getData() {
        return data;
    }
}
