/*
 * Binds an already inflated view whose root is a FrameLayout. It looks up three children by id, a
 * LinearLayoutCompat container, the app's own ListView and a text view, and stores them in public
 * final fields. Only bind is offered. It throws a NullPointerException naming the first id it
 * cannot find.
 */
package by.evmetia.tsd.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBindings;

import by.evmetia.tsd.R;
import by.evmetia.tsd.ui.global.ListView;

public final class SelectedOrdersLayoutBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayoutCompat ordersListLayout;

  @NonNull
  public final ListView selectedOrdersList;

  @NonNull
  public final AppCompatTextView selectedOrdersText;

  private SelectedOrdersLayoutBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayoutCompat ordersListLayout, @NonNull ListView selectedOrdersList,
      @NonNull AppCompatTextView selectedOrdersText) {
    this.rootView = rootView;
    this.ordersListLayout = ordersListLayout;
    this.selectedOrdersList = selectedOrdersList;
    this.selectedOrdersText = selectedOrdersText;
  }

  @NonNull
  public static SelectedOrdersLayoutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.ordersListLayout;
      // The target type is androidx LinearLayoutCompat, which a plain android.widget.LinearLayout
      // does not extend, so the layout must use the compat class under this id.
      LinearLayoutCompat ordersListLayout = ViewBindings.findChildViewById(rootView, id);
      if (ordersListLayout == null) {
        break missingId;
      }

      id = R.id.selectedOrdersList;
      // Lookups search from the root, so selectedOrdersList is found whether or not it sits inside
      // ordersListLayout.
      ListView selectedOrdersList = ViewBindings.findChildViewById(rootView, id);
      if (selectedOrdersList == null) {
        break missingId;
      }

      id = R.id.selectedOrdersText;
      AppCompatTextView selectedOrdersText = ViewBindings.findChildViewById(rootView, id);
      if (selectedOrdersText == null) {
        break missingId;
      }

      // The root is cast to FrameLayout only after all three lookups succeed. A root of another
      // class throws ClassCastException here.
      return new SelectedOrdersLayoutBinding((FrameLayout) rootView, ordersListLayout,
          selectedOrdersList, selectedOrdersText);
    }
    // getResourceName turns the failing id into its qualified resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
