/*
 * Holds the app-wide ApiClient and MediaLibrarySync, creating each on first use inside
 * synchronized getters so that concurrent callers share one instance. onCreate applies the night
 * mode, schedules cache setup and registers an activity lifecycle tracker.
 */
package cn.obdador.player;

import android.app.Application;

public final class DuskApp extends Application {
    public ApiClient database;
    public MediaLibrarySync downloadController;
    public int restoreCount;

    public final synchronized ApiClient database() {
        if (database == null) database = new ApiClient(this);
        return database;
    }

    public final synchronized MediaLibrarySync downloadController() {
        if (downloadController == null) {
            downloadController = new MediaLibrarySync(this, database());
            // Whether sync is enabled is decided once, from restoreCount at the moment the
            // controller is first created.
            downloadController.setEnabled(restoreCount > 0);
        }
        return downloadController;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        PlayerAppUtils.applyNightMode(this);
        NetUtils.getInstance(this).scheduleCacheInit();
        registerActivityLifecycleCallbacks(new ActivityLifecycleTracker(this));
    }

}
