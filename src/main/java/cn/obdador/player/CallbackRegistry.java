package cn.obdador.player;

import android.view.KeyEvent;

public final class CallbackRegistry extends androidx.activity.OnBackPressedCallback {
   public final int priority;
   public final KeyEvent.Callback owner;

   public CallbackRegistry(KeyEvent.Callback owner, int priority) {
      super(true);
      this.priority = priority;
      this.owner = owner;
   }

   /**
    * Unregisters this callback from every dispatcher it was added to.
    */
   public final void cancelAll() {
      remove();
   }

   /**
    * Back goes to the owner chosen by priority: the account screen steps back, an overlay closes,
    * and the player leaves fullscreen before it finishes.
    */
   @Override
   public final void handleOnBackPressed() {
      switch (this.priority) {
         case 0:
            ((AccountActivity) this.owner).confirmDiscard();
            return;
         case 1:
            ((DisplaySettingsOverlay) this.owner).dismiss();
            return;
         case 2:
            PlayerActivity activity = (PlayerActivity) this.owner;
            if (activity.fullscreen) {
               activity.toggleFullscreen();
            } else {
               activity.finish();
            }
            return;
         case 3:
            ((PlayerMenuOverlay) this.owner).dismiss();
            return;
         default:
            ((QuickOverlay) this.owner).dismiss();
      }
   }
}
