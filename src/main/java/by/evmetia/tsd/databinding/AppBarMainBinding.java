/*
 * Binds an already inflated app bar view. It finds the included content_main view, binds it
 * through ContentMainBinding, then finds the floating action button, and keeps both alongside the
 * CoordinatorLayout root. Only bind is offered, with no inflate or getRoot.
 */
package by.evmetia.tsd.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBindings;

import by.evmetia.tsd.R;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class AppBarMainBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ContentMainBinding contentMain;

  @NonNull
  public final FloatingActionButton fab;

  private AppBarMainBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ContentMainBinding contentMain, @NonNull FloatingActionButton fab) {
    this.rootView = rootView;
    this.contentMain = contentMain;
    this.fab = fab;
  }

  @NonNull
  public static AppBarMainBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.content_main;
      View contentMain = ViewBindings.findChildViewById(rootView, id);
      if (contentMain == null) {
        break missingId;
      }
      // The nested bind runs before fab is looked up. A view missing inside content_main therefore
      // throws from ContentMainBinding with that view's id, and fab is never checked.
      ContentMainBinding binding_contentMain = ContentMainBinding.bind(contentMain);

      id = R.id.fab;
      FloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      return new AppBarMainBinding((CoordinatorLayout) rootView, binding_contentMain, fab);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
