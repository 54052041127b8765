package com.zhy.http.okhttp.callback;

/**
 * 自定义响应码
 *
 */

public class ResponseCode {
    /**
     * 请求失败
     */
    public final static int FAILURE_CODE = -1;
    /**
     * 请求取消
     */
    public final static int CANCELED_CODE = -2;
    /**
     * 请求异常
     */
    public final static int EXCEPTION_CODE = -3;
}
