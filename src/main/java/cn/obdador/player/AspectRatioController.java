/*
 * Extends the media3 player view so the content frame's resize mode and forced aspect ratio follow
 * stored display preferences and a picture-in-picture flag. Each entry point (a content ratio
 * change, a preference change or a picture-in-picture change) records its input and then calls
 * updateLayout. updateLayout recomputes both values from stored state alone, and the two setters
 * skip it when nothing changed.
 */
package cn.obdador.player;

import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

public final class AspectRatioController extends PlayerView {

   public TrackKey displayPreferences;
   public boolean pictureInPicture;
   public float videoAspectRatio;
   public AspectRatioFrameLayout aspectRatioLayout;

   public AspectRatioController(PlayerActivity activity) {
      super(activity);
   }

   @Override
   public final void onContentAspectRatioChanged(AspectRatioFrameLayout layout, float aspectRatio) {
   this.aspectRatioLayout = layout;
   // NaN, infinite, zero and negative ratios are stored as 0, which the frame layout treats as no
   // ratio to enforce.
   if (!Float.isNaN(aspectRatio) && !Float.isInfinite(aspectRatio) && aspectRatio > 0.0F) {
      this.videoAspectRatio = aspectRatio;
   } else {
      this.videoAspectRatio = 0.0F;
   }

   this.updateLayout();
}

   public final void updateLayout() {
   TrackKey preferences = this.displayPreferences != null ? this.displayPreferences : DefaultInstanceHolder.DEFAULT_INSTANCE;
   boolean pip = this.pictureInPicture;
   int scaleMode;
   if (pip) {
      scaleMode = 0;
   } else {
      scaleMode = preferences.right;
   }

   byte resizeMode;
   // Picture-in-picture forces mode 0 (fit). Preference 1 maps to zoom (4), 2 to fill (3), and any
   // other value to fit.
   if (scaleMode == 1) {
      resizeMode = 4;
   } else if (scaleMode == 2) {
      resizeMode = 3;
   } else {
      resizeMode = 0;
   }

   AspectRatioFrameLayout layout = this.aspectRatioLayout;
   if (layout != null && layout.getResizeMode() != resizeMode) {
      this.aspectRatioLayout.setResizeMode(resizeMode);
   }

   layout = this.aspectRatioLayout;
   float videoRatio = this.videoAspectRatio;
   boolean pipDisplay = this.pictureInPicture;
   if (Float.isNaN(videoRatio) || Float.isInfinite(videoRatio) || videoRatio <= 0.0F) {
      videoRatio = 0.0F;
   }

   float aspectRatio = 0.0F;
   // Outside picture-in-picture, fill (right == 2) leaves the ratio at 0, left == 1 forces 16:9,
   // left == 2 forces 4:3, and other values use the video's own ratio. Picture-in-picture uses the
   // video ratio.
   if (!pipDisplay) {
      if (preferences.right != 2) {
         if (preferences.left == 1) {
            aspectRatio = 1.7777778F;
         } else if (preferences.left == 2) {
            aspectRatio = 1.3333334F;
         } else {
            aspectRatio = videoRatio;
         }
      }
   } else {
      aspectRatio = videoRatio;
   }

   if (layout != null) {
      layout.setAspectRatio(aspectRatio);
   }

}

   public void setDisplayPreferences(TrackKey preferences) {
   TrackKey resolved = preferences;
   if (preferences == null) {
      resolved = DefaultInstanceHolder.DEFAULT_INSTANCE;
   }

   if (!resolved.equals(this.displayPreferences)) {
      this.displayPreferences = resolved;
      this.updateLayout();
   }

}

   public void setPictureInPictureDisplay(boolean pip) {
   if (this.pictureInPicture != pip) {
      this.pictureInPicture = pip;
      this.updateLayout();
   }

}
}
