/*
 * Methods pass their arguments straight to single platform calls: the SDK extension lookup, route
 * discovery preference building, and system bar behaviour and light-icon appearance on a
 * WindowInsetsController.
 */
package platform.compat;

import android.media.RouteDiscoveryPreference;
import android.os.ext.SdkExtensions;
import android.view.WindowInsetsController;

import lists.RendererFactory;

/** Static accessors for newer platform APIs. */
public abstract class ApiCompat {

  public static int getSdkExtensionVersion() {
    // Returns the SDK extension level for API 30.
    return SdkExtensions.getExtensionVersion(30);
  }

  public static RouteDiscoveryPreference.Builder newRouteDiscoveryBuilder(
      RendererFactory renderer) {
    // The renderer object is passed as the preferred-feature list, with active scanning turned
    // off.
    return new RouteDiscoveryPreference.Builder(renderer, false);
  }

  public static void noOp() {}

  public static void setTransientBarsBySwipe(WindowInsetsController controller) {
    // System bars hidden in immersive mode reappear briefly on a swipe.
    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
  }

  public static void setBarsAppearance(WindowInsetsController controller, int appearance) {
    // The mask covers both light-bar flags, so appearance 0 clears both, passing both flags sets
    // both, and bits outside the mask have no effect.
    controller.setSystemBarsAppearance(
        appearance,
        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
  }

  public static void setLightStatusBars(WindowInsetsController controller) {
    controller.setSystemBarsAppearance(
        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
  }

  public static void clearLightStatusBars(WindowInsetsController controller) {
    // The mask covers only the status bars, so the navigation bar appearance is left unchanged.
    controller.setSystemBarsAppearance(
        0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
  }

  public static void setLightNavigationBars(WindowInsetsController controller) {
    controller.setSystemBarsAppearance(
        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
  }

  public static void clearLightNavigationBars(WindowInsetsController controller) {
    controller.setSystemBarsAppearance(
        0, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
  }
}
