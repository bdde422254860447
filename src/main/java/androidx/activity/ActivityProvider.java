/*
 * Supplies one of several activity-owned objects on demand, chosen by the kind code fixed at
 * construction. Kind 0 builds a saved-state view-model factory, kind 1 reports that the activity
 * is fully drawn, kind 2 builds a FullyDrawnReporter, and kind 3 builds an
 * OnBackPressedDispatcher. Any other kind delegates to androidx.lifecycle.s_2.f.
 */
package androidx.activity;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.SavedStateViewModelFactory;

public final class ActivityProvider extends o3.d_2 implements n3.a_2 {

    public final int kind;

    public final ComponentActivity activity;

    public ActivityProvider(ComponentActivity componentActivity, int kind) {
        super(0);

        this.kind = kind;

        this.activity = componentActivity;
    }

    // Creates the lazily built value of the activity that is selected by kind.
    @Override
    public final Object b() {
        switch (kind) {
            case 0:
        ComponentActivity componentActivity = this.activity;
        // The extras passed to the factory are null when the activity has no intent.
        return new SavedStateViewModelFactory(componentActivity.getApplication(), componentActivity, componentActivity.getIntent() != null ? componentActivity.getIntent().getExtras() : null);

            case 1:
        this.activity.reportFullyDrawn();
        return e3.d_2.c;

            case 2:
        ComponentActivity reporterOwner = this.activity;

        // The reporter gets a kind 1 provider, so calling b on it runs reportFullyDrawn on the
        // same activity.
        return new FullyDrawnReporter(reporterOwner.m, new ActivityProvider(reporterOwner, 1));

            case 3:
        final ComponentActivity dispatcherOwner = this.activity;
        OnBackPressedDispatcher dispatcher = new OnBackPressedDispatcher(new i_2(dispatcherOwner, 1));
        // On API 33 and later the dispatcher is registered through the activity's h field on the
        // main thread. A caller on another thread posts a kind 0 DeferredAction to the main
        // looper, which does the same registration there.
        if (Build.VERSION.SDK_INT >= 33) {
            if (!o3.c_2.a(Looper.myLooper(), Looper.getMainLooper())) {
                new Handler(Looper.getMainLooper()).post(new DeferredAction(dispatcherOwner, dispatcher, 0));
            } else {
                dispatcherOwner.h.a(new f_2(dispatcher, dispatcherOwner));
            }
        }
        return dispatcher;

            default:
        return androidx.lifecycle.s_2.f(this.activity);
        }
    }
}
