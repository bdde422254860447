package cn.obdador.player;

/** Runs a delayed step on the player page with the argument it was scheduled with. */
public final class DeferredAction implements Runnable {
  public final int action;
  public final PlayerActivity activity;
  public final int scheduledArgument;

  public DeferredAction(PlayerActivity activity, int arg, int action) {
    this.action = action;
    this.activity = activity;
    this.scheduledArgument = arg;
  }

  @Override
  public final void run() {
    int argument = scheduledArgument;
    PlayerActivity dispatchTarget = activity;
    switch (action) {
      case 0:
        // argument is an upper bound: with 3, pageIndex moves 0 to 1 to 2 and then stops.
        if (dispatchTarget.pageIndex + 1 < argument) {
          dispatchTarget.pageIndex++;
          dispatchTarget.renderDetail();
        }
        break;
      case 1:
        // Uses the roadIndex at run time, not at scheduling time.
        dispatchTarget.selectEpisode(dispatchTarget.roadIndex,
            argument);
        break;
      case 2:
        // Actions 2, 3 and any other value all forward the argument unchanged.
        dispatchTarget.clearIfCurrent(argument);
        break;
      case 3:
        dispatchTarget.clearIfCurrent(argument);
        break;
      default:
        dispatchTarget.clearIfCurrent(argument);
        break;
    }
  }
}
