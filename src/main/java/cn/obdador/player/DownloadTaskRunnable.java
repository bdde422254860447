package cn.obdador.player;

public final class DownloadTaskRunnable implements Runnable {
    public final int mode;
    public final StateHolder task;

    public DownloadTaskRunnable(StateHolder task, int mode) {
        this.mode = mode;
        this.task = task;
    }

    /**
     * Mode 0 posts the mode-2 cleanup onto DownloadThread.handler instead of running it now. Mode
     * 1 reports busy only while the request is not cancelled. Mode 2 detaches the host and removes the
     * pending request.
     */
    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
            DownloadTaskRunnable cleanup = new DownloadTaskRunnable(this.task, 2);
            TaskExecutor.mainHandler.post(cleanup);
            return;
         case 1:
            StateHolder holder = this.task;
            if (!holder.store.cancelled) {
               // The host is cleared before the callback, so the listener is notified at most once
               // from here.
               ResultListener listener = holder.host;
               holder.host = null;
               if (listener != null) {
                  listener.onResult(null, "本机下载正在忙，请稍后重试。");
               }
            }

            return;
         default:
            StateHolder task = this.task;
            task.host = null;
            DownloadHelper.pendingRequests.remove(task);
      }
   }
}
