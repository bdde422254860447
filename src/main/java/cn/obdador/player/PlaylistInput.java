package cn.obdador.player;

import android.os.CancellationSignal;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Opens the chosen playlist file for PlaylistLoader; the signal aborts a slow open.
 */
public interface PlaylistInput {
    FileInputStream openInput(CancellationSignal signal) throws IOException;
}
