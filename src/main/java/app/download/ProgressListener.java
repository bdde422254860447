/*
 * Single-method callback receiving a downloaded byte count.
 */
package app.download;

public interface ProgressListener {
	void onProgress(long downloadedBytes);
}
