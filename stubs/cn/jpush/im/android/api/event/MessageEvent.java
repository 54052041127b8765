// Stand-in for the JMessage IM SDK's MessageEvent (an incoming message event, not rebuilt): a
// plain holder; the stand-in never sends events.
package cn.jpush.im.android.api.event;

import cn.jpush.im.android.api.model.Message;

public class MessageEvent {
    private final Message message;

    public MessageEvent(Message message) {
        this.message = message;
    }

    public Message getMessage() {
        return message;
    }
}
