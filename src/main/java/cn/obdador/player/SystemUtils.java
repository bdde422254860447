package cn.obdador.player;

import android.graphics.ImageDecoder;
import android.media.AudioManager;
import android.view.WindowManager;

/**
 * These are thin wrappers over platform calls; callers must be on an API level that has them.
 */
public abstract class SystemUtils {
  public static int getMinVolume(AudioManager manager) {
    return manager.getStreamMinVolume(AudioManager.STREAM_MUSIC);
  }

  public static void disableAllocator(ImageDecoder decoder) {
    // The software allocator gives bitmaps that are not hardware-backed.
    decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
  }

  public static void setDisplayCutoutMode(
      android.view.WindowManager.LayoutParams params, int mode) {
    params.layoutInDisplayCutoutMode = mode;
  }
}
