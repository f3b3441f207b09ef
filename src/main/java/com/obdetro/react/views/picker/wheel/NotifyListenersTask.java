/*
 * Runnable that reports the wheel's current item index to every listener in its changedListeners
 * collection, reading the index afresh for each listener.
 */
package com.obdetro.react.views.picker.wheel;

final class NotifyListenersTask implements Runnable {
    final WheelView wheel;

    NotifyListenersTask(WheelView wheel) {
        this.wheel = wheel;
    }

    @Override
    public final void run() {
        for (OnWheelChangedListener listener : this.wheel.changedListeners) {
            listener.onChanged(this.wheel.getCurrentItem());
        }
    }
}
