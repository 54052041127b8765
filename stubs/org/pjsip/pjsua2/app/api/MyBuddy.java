// Stand-in for the pjsua2 sample app's MyBuddy (a presence contact, not rebuilt): never created.
package org.pjsip.pjsua2.app.api;

public class MyBuddy {
}
