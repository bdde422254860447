/*
 * Adapts a Runnable to a view click listener. Every kind value, including unknown ones, leads to
 * the same call of the wrapped runnable.
 */
package cn.obdador.player;

import android.view.View;

public final class RunnableClickListener implements View.OnClickListener {
    public final Runnable action;
    public final int kind;

    public RunnableClickListener(Runnable runnable, int kind) {
        this.kind = kind;
        this.action = runnable;
    }

    @Override
    public final void onClick(View view) {
        int kind = this.kind;
        Runnable runnable = this.action;
        switch (kind) {
            case 0:
                // The runnable runs on the thread that delivers the click.
                runnable.run();
                return;
            case 1:
                runnable.run();
                return;
            case 2:
                runnable.run();
                return;
            case 3: {
                runnable.run();
                return;
            }
            case 4:
                runnable.run();
                return;
            case 5:
                runnable.run();
                return;
            default:
                runnable.run();
                return;
        }
    }
}
