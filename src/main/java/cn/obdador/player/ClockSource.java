/*
 * Supplies the current time in milliseconds: type 0 reads the wall clock, and any other type reads
 * SystemClock.elapsedRealtime, which counts from boot, includes deep sleep and does not follow
 * clock changes.
 */
package cn.obdador.player;

import android.os.SystemClock;

import java.util.function.LongSupplier;

public final class ClockSource implements LongSupplier
{
    public final int clockType;

    public ClockSource(int clockType)
    {
        this.clockType=clockType;
    }

    @Override
    public final long getAsLong()
    {
        switch(clockType)
        {
        case 0:
            return System.currentTimeMillis();
        default:
            return SystemClock.elapsedRealtime();
        }
    }
}
