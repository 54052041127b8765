/*
 * Wraps Android runtime permission requests in an RxJava Observable<Boolean>. request() first
 * checks the current grants and answers at once when nothing is missing. Otherwise it finds or
 * adds a RequestFragment under TAG, using the wrapped fragment's child manager or the
 * FragmentActivity's manager. That fragment opens the system dialog only when the returned
 * Observable is subscribed. Its onRequestPermissionsResult then pushes one result into the subject
 * of that request.
 */
package com.renvovel.knarfytrebil.player.util.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * Runtime permissions as an Observable. request emits once: true when every permission is
 * granted. Permissions already granted answer at once; the others are asked through a headless
 * fragment added to the activity (or fragment) given.
 */
public class RxPermissions {
    static final String TAG = "RxPermissions";
    /**
     * Any value works, as long as requestPermissions and the result check use the same one.
     */
    private static final int REQUEST_CODE = 42;

    private final Activity activity;
    private final Fragment fragment;

    public RxPermissions(Activity activity) {
        this.activity = activity;
        this.fragment = null;
    }

    public RxPermissions(Fragment fragment) {
        this.activity = null;
        this.fragment = fragment;
    }

    private Context context() {
        // With the fragment constructor, the context is the fragment's, which is null while the
        // fragment is not attached.
        return activity != null ? activity : fragment.getContext();
    }

    private boolean allGranted(String... permissions) {
        Context context = context();
        // With no context the grants cannot be checked, so the request goes on to asking.
        if (context == null) {
            return false;
        }
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public Observable<Boolean> request(final String... permissions) {
        // A null or empty list counts as granted: true is emitted without any dialog.
        if (permissions == null || permissions.length == 0 || allGranted(permissions)) {
            return Observable.just(true);
        }
        FragmentManager fm = null;
        // A fragment that is not yet added has no usable child manager. The activity branch then
        // finds activity null under the fragment constructor, leaving fm null.
        if (fragment != null && fragment.isAdded()) {
            fm = fragment.getChildFragmentManager();
        } else if (activity instanceof FragmentActivity) {
            fm = ((FragmentActivity) activity).getSupportFragmentManager();
        }
        if (fm == null) {
            // No place to ask from: answer with the current state.
            return Observable.just(false);
        }
        // Reuses the headless fragment across calls, so only one is attached under TAG.
        RequestFragment rf = (RequestFragment) fm.findFragmentByTag(TAG);
        if (rf == null) {
            rf = new RequestFragment();
            // Committed now so rf is attached before ask() can reach requestPermissions. Allowing
            // state loss lets the commit run even after the host has saved its state.
            fm.beginTransaction().add(rf, TAG).commitNowAllowingStateLoss();
        }
        return rf.ask(permissions);
    }

    /** Headless fragment that asks and forwards the answer. */
    public static class RequestFragment extends Fragment {
        /**
         * Subject and permissions of the request awaiting an answer. Both are cleared when the
         * result arrives.
         */
        private PublishSubject<Boolean> pending;
        private String[] pendingPermissions;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retained across configuration changes, so pending survives a rotation while the
            // dialog is open.
            setRetainInstance(true);
        }

        Observable<Boolean> ask(String[] permissions) {
            final PublishSubject<Boolean> subject = PublishSubject.create();
            // A copy, so later changes to the caller's array do not affect the request or the
            // count check.
            final String[] copy = permissions.clone();
            // Asked on subscribe, so the answer cannot arrive before the subscriber.
            return subject.doOnSubscribe(d -> {
                pending = subject;
                pendingPermissions = copy;
                requestPermissions(copy, REQUEST_CODE);
            }).take(1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // Ignores other request codes, and also results that arrive when no request is open,
            // such as a second delivery.
            if (requestCode != REQUEST_CODE || pending == null) {
                return;
            }
            // An empty result, as when the dialog is interrupted, or a count that differs from the
            // request is taken as a refusal.
            boolean granted = grantResults.length > 0 && grantResults.length == pendingPermissions.length;
            for (int r : grantResults) {
                if (r != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            PublishSubject<Boolean> subject = pending;
            // Cleared before emitting, so a subscriber that starts a new request from onNext sets
            // fresh pending state that is not wiped afterwards.
            pending = null;
            pendingPermissions = null;
            subject.onNext(granted);
            subject.onComplete();
        }
    }
}
