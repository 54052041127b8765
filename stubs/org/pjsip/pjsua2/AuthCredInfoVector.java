// Stand-in for the pjsua2 SIP stack's AuthCredInfoVector (credential list, not rebuilt): a plain
// list.
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class AuthCredInfoVector {
    private final List<AuthCredInfo> items = new ArrayList<>();

    public void add(AuthCredInfo info) {
        items.add(info);
    }

    public void clear() {
        items.clear();
    }
}
