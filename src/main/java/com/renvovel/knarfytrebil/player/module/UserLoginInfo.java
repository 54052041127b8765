/*
 * Declares an empty class with no fields or methods.
 */
package com.renvovel.knarfytrebil.player.module;

public class UserLoginInfo {
}
