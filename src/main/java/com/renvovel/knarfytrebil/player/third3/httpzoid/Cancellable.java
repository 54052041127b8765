/*
 * Cancellation handle with a plain form and a form that chooses whether to interrupt; Empty is a
 * shared handle that does nothing.
 */
package com.renvovel.knarfytrebil.player.third3.httpzoid;

public interface Cancellable {
    Cancellable Empty = new Cancellable() {
        @Override
        public void cancel() {

        }

        @Override
        public void cancel(boolean interruptIfRunning) {

        }
    };

    void cancel();

    void cancel(boolean interruptIfRunning);
}
