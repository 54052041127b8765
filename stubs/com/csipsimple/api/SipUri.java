// Stand-in for CSipSimple's SipUri (SIP URI helpers, not rebuilt): escapes a user part.
package com.csipsimple.api;

import android.net.Uri;

public class SipUri {
    public static String encodeUser(String user) {
        // Characters a SIP user part may hold unescaped, besides letters, digits and "-_.!~*'()".
        return Uri.encode(user, "&=+$,;?/");
    }
}
