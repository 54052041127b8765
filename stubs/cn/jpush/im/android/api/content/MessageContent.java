// Stand-in for the JMessage IM SDK's MessageContent (content of a message, not rebuilt): holds the
// string extras.
package cn.jpush.im.android.api.content;

import java.util.HashMap;
import java.util.Map;

public class MessageContent {
    private final Map<String, String> stringExtras = new HashMap<>();

    public void setExtras(Map<String, String> extras) {
        stringExtras.putAll(extras);
    }

    public Map<String, String> getStringExtras() {
        return stringExtras;
    }
}
