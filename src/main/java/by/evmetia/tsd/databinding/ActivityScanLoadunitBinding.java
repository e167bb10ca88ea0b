/*
 * Inflates the activity_scan_loadunit layout, or takes a view that is already inflated, and looks
 * up four child views by id into final fields. The RelativeLayout root is kept privately and
 * returned by getRoot. Both inflate overloads end in bind, so every path checks all four views.
 * bind stops at the first id it cannot find and throws a NullPointerException that names it.
 */
package by.evmetia.tsd.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBindings;

import by.evmetia.tsd.R;
import by.evmetia.tsd.ui.global.ListView;

public final class ActivityScanLoadunitBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppCompatTextView accepted;

  @NonNull
  public final AppCompatTextView inviteToScan;

  @NonNull
  public final LinearLayout layoutHeader;

  @NonNull
  public final ListView listView;

  private ActivityScanLoadunitBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatTextView accepted, @NonNull AppCompatTextView inviteToScan,
      @NonNull LinearLayout layoutHeader, @NonNull ListView listView) {
    this.rootView = rootView;
    this.accepted = accepted;
    this.inviteToScan = inviteToScan;
    this.layoutHeader = layoutHeader;
    this.listView = listView;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityScanLoadunitBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the inflater has no container to build layout parameters for the
    // root from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityScanLoadunitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent goes to the inflater only so it can build the root's layout parameters, and
    // attaching happens separately below. A true attachToParent needs a non-null parent for
    // addView.
    View root = inflater.inflate(R.layout.activity_scan_loadunit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityScanLoadunitBinding bind(@NonNull View rootView) {
    int id;
    // Each step sets id before its lookup, so a break leaves id holding the first view not found.
    // The order is accepted, inviteToScan, layoutHeader, listView.
    missingId: {
      id = R.id.accepted;
      AppCompatTextView accepted = ViewBindings.findChildViewById(rootView, id);
      if (accepted == null) {
        break missingId;
      }

      id = R.id.inviteToScan;
      AppCompatTextView inviteToScan = ViewBindings.findChildViewById(rootView, id);
      if (inviteToScan == null) {
        break missingId;
      }

      id = R.id.layoutHeader;
      LinearLayout layoutHeader = ViewBindings.findChildViewById(rootView, id);
      if (layoutHeader == null) {
        break missingId;
      }

      id = R.id.listView;
      ListView listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the bound root is not a RelativeLayout, but only
      // after all four children were found.
      return new ActivityScanLoadunitBinding((RelativeLayout) rootView, accepted, inviteToScan,
          layoutHeader, listView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
