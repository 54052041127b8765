/*
 * Debug logging hook whose only method ignores its arguments.
 */
package org.pjsip;

public class LogUtils
{
    public static void d(String tag, String s)
    {
    }
}
