package cn.obdador.player;

import android.view.KeyEvent;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CallbackRegistry {
   public final int priority;
   public final KeyEvent.Callback owner;
   public final CopyOnWriteArrayList callbacks;
   public androidx.activity.w_2 dispatcher;

   public CallbackRegistry(KeyEvent.Callback owner, int priority) {
      this.priority = priority;
      this.owner = owner;
      this.callbacks = new CopyOnWriteArrayList();
   }

   /**
    * Cancels every registered callback. The copy-on-write list keeps the iteration valid if a
    * cancel changes the list.
    */
   public final void cancelAll() {
      Iterator iterator = this.callbacks.iterator();

      while(iterator.hasNext()) {
         ((androidx.activity.c_2)iterator.next()).cancel();
      }

   }
}
