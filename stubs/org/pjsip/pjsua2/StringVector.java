// Stand-in for the pjsua2 SIP stack's StringVector (string list, not rebuilt): a plain list.
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class StringVector {
    private final List<String> items = new ArrayList<>();

    public void clear() {
        items.clear();
    }
}
