/*
 * Maps client-side failure kinds to a numeric code and a string resource, and builds an
 * ApiErrorModel from one, with the message resolved through the application context on each call
 * and 0 as the first constructor argument.
 */
package com.renvovel.knarfytrebil.player.http;

import androidx.annotation.StringRes;

import com.renvovel.knarfytrebil.player.PlayApplication;
import com.renvovel.knarfytrebil.player.R;

/**
 * A list of error types that represent different kinds of API errors.
 */
public enum ApiErrorType {
    NETWORK_NOT_CONNECT(1,R.string.network_not_connection),//网络未连接
    NETWORK_ERROR(2,R.string.neterror_nonwrwork),//网络错误
    SERVER_ERROR(3,R.string.server_error),//服务器内部错误
    UNKNOWN_ERROR(4,R.string.unknown_error);//未知错误
    private final int code;
    private final int messageId;
    ApiErrorType(int code,@StringRes int messageId){
        this.code=code;
        this.messageId=messageId;
    }
    public ApiErrorModel getApiErrorModel(){
        return new ApiErrorModel(0,code, PlayApplication.getContext().getString(messageId));
    }
}
