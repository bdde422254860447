/*
 * Single-method callback that passes a long position value to onTime.
 */
package cn.obdador.player;

public interface TimeListener {
	void onTime(long position);
}
