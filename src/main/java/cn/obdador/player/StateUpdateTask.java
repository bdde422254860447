/*
 * Applies an avatar-editor result to the view model and notifies its listener, but only while the
 * task's session id still equals the model's generation.
 */
package cn.obdador.player;

public final class StateUpdateTask implements Runnable {

   public final int kind;
   public final AvatarEditorViewModel target;
   public final int sessionId;
   public final String value;

   public StateUpdateTask(AvatarEditorViewModel target, int sessionId, String value, int kind) {
      this.kind = kind;
      this.target = target;
      this.sessionId = sessionId;
      this.value = value;
   }

   @Override
   public final void run() {
      // Kind 0 stores the encoded avatar (source) and state 5; other kinds the error (mimeType), state 7.
      switch(this.kind) {
   case 0: {
      AvatarEditorViewModel model = this.target;
      // A result from an earlier generation is dropped without touching the model, so a newer
      // session's state is not overwritten.
      if (this.sessionId != model.generation) {
         return;
      }

      model.source = this.value;
      model.state = 5;
      model.notifyListener();
      return;
   }
   default: {
      AvatarEditorViewModel model = this.target;
      if (this.sessionId != model.generation) {
         return;
      }

      model.mimeType = this.value;
      model.state = 7;
      model.notifyListener();
      return;
   }
   }
}
}
