/*
 * Thread factory whose thread name and flags depend on kind. Kind 0 gives a minimum-priority
 * offline I/O thread, kind 1 a plain playback-cache thread, and kinds 2 to 4 daemon threads for
 * playlist work. Any other kind gives a plain thread under the last name. Each call creates a new,
 * unstarted thread.
 */
package cn.obdador.player;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable r) {
        switch (this.kind) {
            case 0:
                Thread thread = new Thread(r, "Lumen-offline-io");
                // Minimum priority lets offline I/O yield to other threads when the scheduler
                // honours Java thread priorities.
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            case 1:
                return new Thread(r, "Lumen-playback-cache");
            case 2:
                Thread thread2 = new Thread(r, "playlist-import");
                // Daemon threads do not keep the JVM alive, so pending playlist work cannot block
                // process exit.
                thread2.setDaemon(true);
                return thread2;
            case 3:
                Thread thread3 = new Thread(r, "playlist-cleanup");
                thread3.setDaemon(true);
                return thread3;
            case 4:
                Thread thread4 = new Thread(r, "playlist-deadline");
                thread4.setDaemon(true);
                return thread4;
            default:
                return new Thread(r, "ExoPlayer:AudioTrackReleaseThread");
        }
    }
}
