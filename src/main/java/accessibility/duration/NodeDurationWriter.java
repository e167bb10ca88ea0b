/*
 * Sets a node's minimum interval between content-change events from a Duration, handing the value
 * unchanged to the platform accessibility API.
 */
package accessibility.duration;

import android.view.accessibility.AccessibilityNodeInfo;

import java.time.Duration;

public abstract class NodeDurationWriter {
   public static void setContentChangeDuration(AccessibilityNodeInfo info, Duration duration) {
      info.setMinDurationBetweenContentChanges(duration);
   }
}
