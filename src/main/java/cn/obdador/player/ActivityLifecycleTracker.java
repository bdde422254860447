/*
 * Receives every activity's start and stop and turns the library sync on or off from the running
 * total. The other lifecycle callbacks do nothing.
 */
package cn.obdador.player;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts started activities into DuskApp.restoreCount; the library sync runs only while the count
 * is above zero, that is while the app is in the foreground.
 */
public final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    public final DuskApp app;

    public ActivityLifecycleTracker(DuskApp app) {
        this.app = app;
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        update(1);
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        update(-1);
    }

    /**
     * The count and the controller are read under the app's lock, and setEnabled runs outside it.
     * Example: two started activities give 2; one stopping leaves 1, still enabled; the second
     * stopping gives 0, disabled.
     */
    public final void update(int delta) {
        MediaLibrarySync controller;
        synchronized (app) {
            app.restoreCount += delta;
            controller = app.downloadController;
        }
        // With no controller yet the call is skipped, but the count still moves.
        if (controller != null) controller.setEnabled(app.restoreCount > 0);
    }

    @Override public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public final void onActivityResumed(Activity activity) {}
    @Override public final void onActivityPaused(Activity activity) {}
    @Override public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override public final void onActivityDestroyed(Activity activity) {}
}
