// Stand-in for the Tencent QQ SDK's QQToken (sign-in token, not rebuilt): empty, nobody is signed in.
package com.tencent.connect.auth;

public class QQToken {
}
