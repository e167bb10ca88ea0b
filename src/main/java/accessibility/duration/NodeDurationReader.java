/*
 * Reads a node's minimum interval between content-change events as a Duration by passing the call
 * straight to the platform accessibility API.
 */
package accessibility.duration;

import android.view.accessibility.AccessibilityNodeInfo;

import java.time.Duration;

public abstract class NodeDurationReader {
   public static Duration getContentChangeDuration(AccessibilityNodeInfo info) {
      return info.getMinDurationBetweenContentChanges();
   }
}
