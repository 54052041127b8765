// Stand-in for the JPush SDK's CmdMessage (a push service command result, not rebuilt): never
// delivered by the stand-in.
package cn.jpush.android.api;

public class CmdMessage {
}
