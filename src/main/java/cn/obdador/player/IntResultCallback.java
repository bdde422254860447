/*
 * Callback that receives a single int result, named idx in its only method.
 */
package cn.obdador.player;

public interface IntResultCallback {
	void onResult(int idx);
}
