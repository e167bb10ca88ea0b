/*
 * Inflates the document_items_activity layout, or takes an already inflated view, and resolves
 * nine child views into public final fields: an empty-state text, four floating action buttons, a
 * label, a LinearLayout, the app's own ListView and a SearchableSpinner. The RelativeLayout root
 * stays private behind getRoot. Both inflate overloads pass through bind, which checks the ids in
 * field order. bind calls the private constructor once every view is found, and otherwise throws a
 * NullPointerException naming the first id it could not find.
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

import by.brivenor.searchablespinner.SearchableSpinner;
import by.evmetia.tsd.R;
import by.evmetia.tsd.ui.global.ListView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class DocumentItemsActivityBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppCompatTextView empty;

  /**
   * Four separate FloatingActionButton fields, each found by its own id. bind attaches no click
   * handling to any of them.
   */
  @NonNull
  public final FloatingActionButton fab;

  @NonNull
  public final FloatingActionButton fabRefresh;

  @NonNull
  public final FloatingActionButton fabScrollToBottom;

  @NonNull
  public final FloatingActionButton fabScrollToTop;

  @NonNull
  public final AppCompatTextView labelLoadUnits;

  @NonNull
  public final LinearLayout layoutLoadUnits;

  @NonNull
  public final ListView listView;

  /**
   * Typed as the library's SearchableSpinner rather than a platform spinner, so the layout's view
   * under this id must be of that class.
   */
  @NonNull
  public final SearchableSpinner spinnerLoadUnits;

  private DocumentItemsActivityBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatTextView empty, @NonNull FloatingActionButton fab,
      @NonNull FloatingActionButton fabRefresh, @NonNull FloatingActionButton fabScrollToBottom,
      @NonNull FloatingActionButton fabScrollToTop, @NonNull AppCompatTextView labelLoadUnits,
      @NonNull LinearLayout layoutLoadUnits, @NonNull ListView listView,
      @NonNull SearchableSpinner spinnerLoadUnits) {
    this.rootView = rootView;
    this.empty = empty;
    this.fab = fab;
    this.fabRefresh = fabRefresh;
    this.fabScrollToBottom = fabScrollToBottom;
    this.fabScrollToTop = fabScrollToTop;
    this.labelLoadUnits = labelLoadUnits;
    this.layoutLoadUnits = layoutLoadUnits;
    this.listView = listView;
    this.spinnerLoadUnits = spinnerLoadUnits;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DocumentItemsActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the root is inflated on its own without layout parameters
    // from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DocumentItemsActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is handed to the inflater only for layout parameters, and attaching is left to
    // addView below. A true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.document_items_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DocumentItemsActivityBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // android.R.id rather than the app's R.id. If this lookup fails, getResourceName reports it
      // under the android package, as android:id/empty.
      id = android.R.id.empty;
      AppCompatTextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.fab;
      FloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      id = R.id.fabRefresh;
      FloatingActionButton fabRefresh = ViewBindings.findChildViewById(rootView, id);
      if (fabRefresh == null) {
        break missingId;
      }

      id = R.id.fabScrollToBottom;
      FloatingActionButton fabScrollToBottom = ViewBindings.findChildViewById(rootView, id);
      if (fabScrollToBottom == null) {
        break missingId;
      }

      id = R.id.fabScrollToTop;
      FloatingActionButton fabScrollToTop = ViewBindings.findChildViewById(rootView, id);
      if (fabScrollToTop == null) {
        break missingId;
      }

      id = R.id.labelLoadUnits;
      AppCompatTextView labelLoadUnits = ViewBindings.findChildViewById(rootView, id);
      if (labelLoadUnits == null) {
        break missingId;
      }

      id = R.id.layoutLoadUnits;
      LinearLayout layoutLoadUnits = ViewBindings.findChildViewById(rootView, id);
      if (layoutLoadUnits == null) {
        break missingId;
      }

      id = R.id.listView;
      // The target type is by.evmetia.tsd.ui.global.ListView. A framework android.widget.ListView
      // under this id would fail the assignment cast.
      ListView listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.spinnerLoadUnits;
      // The view under this id must be a SearchableSpinner from the by.brivenor.searchablespinner
      // package, or the assignment throws ClassCastException.
      SearchableSpinner spinnerLoadUnits = ViewBindings.findChildViewById(rootView, id);
      if (spinnerLoadUnits == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout only after all nine lookups succeed, so a wrongly typed
      // root throws ClassCastException at this point.
      return new DocumentItemsActivityBinding((RelativeLayout) rootView, empty, fab, fabRefresh,
          fabScrollToBottom, fabScrollToTop, labelLoadUnits, layoutLoadUnits, listView,
          spinnerLoadUnits);
    }
    // id still holds the failing lookup's value because each step set it before searching, so the
    // message names exactly the first view not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
