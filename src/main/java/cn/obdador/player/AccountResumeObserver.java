package cn.obdador.player;

import androidx.lifecycle.DefaultLifecycleObserver;

/**
 * Lifecycle observer added by AccountActivity.onCreate. The screen's own onResume and onPause
 * re-attach and detach its listeners, so this observer adds no work of its own.
 */
public final class AccountResumeObserver implements DefaultLifecycleObserver {
    public final AccountActivity activity;

    public AccountResumeObserver(AccountActivity activity) {
        this.activity = activity;
    }
}
