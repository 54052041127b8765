// Stand-in for the JPush SDK's JPushMessage (result of a tag/alias request, not rebuilt): never
// delivered by the stand-in.
package cn.jpush.android.api;

public class JPushMessage {
    private int sequence;
    private int errorCode;

    public int getSequence() {
        return sequence;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
