package com.renvovel.knarfytrebil.player.websocket;

import com.renvovel.knarfytrebil.player.module.classlive.LiveMessage;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Observes Long emissions; subclasses must supply onNext. sendData, liveMessage and requestId let
 * the handler reach the request it belongs to.
 */
public abstract class MessageObserver<T> implements Observer<Long> {

    private Disposable disposable;

    private T sendData;

    private LiveMessage liveMessage;

    private String requestId;

    public T getSendData() {
        return sendData;
    }

    public void setSendData(T sendData) {
        this.sendData = sendData;
    }

    public LiveMessage getLiveMessage() {
        return liveMessage;
    }

    public void setLiveMessage(LiveMessage liveMessage) {
        this.liveMessage = liveMessage;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }


    /**
     * Only valid after onSubscribe has stored the Disposable; before that, disposable is null.
     */
    public void cancelTask() {
        if (!disposable.isDisposed()) {
            disposable.dispose();
        }
    }


    /**
     * Completion and errors are ignored unless a subclass overrides these.
     */
    @Override
    public void onComplete() {
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onSubscribe(Disposable d) {
        disposable = d;
    }
}
