// Stand-in for the WeChat SDK's IWXAPI (WeChat client interface, not rebuilt): only declared as a
// field type by the app.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
}
