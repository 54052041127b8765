// Stand-in for the JPush SDK's CustomMessage (a pushed custom message, not rebuilt): never
// delivered by the stand-in.
package cn.jpush.android.api;

public class CustomMessage {
}
