package cn.obdador.player;

import android.content.DialogInterface;

/** Dialog buttons of the account page: leave (0), reload (1), or dismiss (other). */
public final class AccountDialogListener implements DialogInterface.OnClickListener {
  public final int action;
  public final AccountActivity activity;

  public AccountDialogListener(AccountActivity activity, int action) {
    this.action = action;
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface d, int w) {
    switch (action) {
      case 0:
        AccountActivity a = activity;
        a.goBack();
        break;
      case 1:
        // A page that no longer belongs to the current owner exits instead of reloading.
        if (!activity.isCurrentOwner(activity.ownerKey)) activity.exitAccount();
        else {
          // Both form snapshots are cleared and the stale flag is reset before redrawing and
          // reloading.
          activity.formOriginal = activity.draftJson = null;
          activity.formStale = false;
          activity.renderPage();
          activity.reloadSession();
        }
        break;
      default:
        // The dialog reference is dropped, avatar work is cancelled, and an empty status replaces
        // any message.
        activity.dialog = null;
        activity.avatarViewModel.reset();
        activity.showStatus("", false);
        break;
    }
  }
}
