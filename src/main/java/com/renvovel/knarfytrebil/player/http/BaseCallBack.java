/*
 * Adapts Retrofit's callback to a BaseCallModel envelope: an HTTP success whose body code is 0
 * sends the unwrapped data to onSuccess, and any other outcome becomes an ApiErrorModel passed to
 * onFailure(ApiErrorModel). onComplete runs last on every path, and overriding the error overload
 * is optional because by default it does nothing.
 */
package com.renvovel.knarfytrebil.player.http;

import androidx.annotation.NonNull;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public abstract class BaseCallBack<T> implements Callback<BaseCallModel<T>> {
    @Override
    public void onResponse(@NonNull Call<BaseCallModel<T>> call, @NonNull Response<BaseCallModel<T>> response) {
        if(response.isSuccessful()&&response.body()!=null){
            // A nonzero body code counts as a failure even though HTTP succeeded; this model gets
            // 1 as its first argument, while HTTP and transport failures get 0.
            if(response.body().getCode()!=0){
                onFailure(new ApiErrorModel(1,response.body().getCode(),response.body().getMsg()));

            }else {
                onSuccess(response.body().getData());

            }
        }else {
            onFailure(new ApiErrorModel(0,response.code(),response.message()));

        }
        onComplete();
    }
    @Override
    public void onFailure(@NonNull Call<BaseCallModel<T>> call, @NonNull Throwable throwable) {
        // The exception type picks the category: an unresolved host or refused connection gives
        // NETWORK_NOT_CONNECT, and a socket timeout gives NETWORK_ERROR.
        ApiErrorType errorType=ApiErrorType.UNKNOWN_ERROR;
        if(throwable instanceof HttpException){
            errorType=ApiErrorType.SERVER_ERROR;

        }else if(throwable instanceof UnknownHostException || throwable instanceof ConnectException){
            errorType=ApiErrorType.NETWORK_NOT_CONNECT;

        }else if(throwable instanceof SocketTimeoutException){
            errorType=ApiErrorType.NETWORK_ERROR;

        }else {
            errorType=ApiErrorType.UNKNOWN_ERROR;
        }
        onFailure(errorType.getApiErrorModel());
        onComplete();
    }
    public abstract void onSuccess(T data);
    public  void onFailure(ApiErrorModel model){}
    public abstract void onComplete();
}
