// Stand-in for the JMessage IM SDK's TextContent (text of a message, not rebuilt): holds the text.
package cn.jpush.im.android.api.content;

public class TextContent extends MessageContent {
    private final String text;

    public TextContent(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
