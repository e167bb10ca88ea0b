/*
 * Inflates the activity_vop layout, or takes an already inflated view, and resolves eighteen child
 * views by id into public final fields: two edit fields, seven labels, two LinearLayout
 * containers, a RecyclerView, five spinners and a TabLayout. The RelativeLayout root stays private
 * and is returned by getRoot. Both inflate overloads pass through bind, which checks the ids one
 * at a time in field order. Once every view is found, it calls the private constructor. If any id
 * is absent, it throws a NullPointerException naming the first absent id, and no instance is
 * created.
 */
package by.evmetia.tsd.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import by.evmetia.tsd.R;

import com.google.android.material.tabs.TabLayout;

/**
 * Instances exist only when every lookup in bind succeeded, so none of the public fields is null.
 */
public final class ActivityVopBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Editable text field found by R.id.editName. Being final, it refers to the same view for the
   * life of this binding.
   */
  @NonNull
  public final AppCompatEditText editName;

  @NonNull
  public final AppCompatEditText editVop;

  /**
   * Label and spinner fields share name suffixes (Van1 to Van3 and DetailVan1 to DetailVan2).
   * Nothing in this class links a label to its spinner beyond the names.
   */
  @NonNull
  public final AppCompatTextView labelDetailVan1;

  @NonNull
  public final AppCompatTextView labelDetailVan2;

  @NonNull
  public final AppCompatTextView labelName;

  @NonNull
  public final AppCompatTextView labelVan1;

  @NonNull
  public final AppCompatTextView labelVan2;

  @NonNull
  public final AppCompatTextView labelVan3;

  @NonNull
  public final AppCompatTextView labelVop;

  /**
   * Every bound view is searched from the root, not from these containers, so a view bound here
   * need not sit inside either LinearLayout.
   */
  @NonNull
  public final LinearLayout layoutGeneral;

  @NonNull
  public final LinearLayout layoutOptions;

  /**
   * Declared as RecyclerView, so it shows no items until the caller sets an adapter and layout
   * manager, and bind sets neither.
   */
  @NonNull
  public final RecyclerView lvFlags;

  @NonNull
  public final AppCompatSpinner spinnerDetailVan1;

  @NonNull
  public final AppCompatSpinner spinnerDetailVan2;

  @NonNull
  public final AppCompatSpinner spinnerVan1;

  @NonNull
  public final AppCompatSpinner spinnerVan2;

  @NonNull
  public final AppCompatSpinner spinnerVan3;

  /**
   * TabLayout from the Material Components library. bind neither adds tabs nor registers listeners
   * on it.
   */
  @NonNull
  public final TabLayout tabLayout;

  /**
   * Private, so bind is the only way to get an instance. It stores the views as given and checks
   * nothing itself.
   */
  private ActivityVopBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatEditText editName, @NonNull AppCompatEditText editVop,
      @NonNull AppCompatTextView labelDetailVan1, @NonNull AppCompatTextView labelDetailVan2,
      @NonNull AppCompatTextView labelName, @NonNull AppCompatTextView labelVan1,
      @NonNull AppCompatTextView labelVan2, @NonNull AppCompatTextView labelVan3,
      @NonNull AppCompatTextView labelVop, @NonNull LinearLayout layoutGeneral,
      @NonNull LinearLayout layoutOptions, @NonNull RecyclerView lvFlags,
      @NonNull AppCompatSpinner spinnerDetailVan1, @NonNull AppCompatSpinner spinnerDetailVan2,
      @NonNull AppCompatSpinner spinnerVan1, @NonNull AppCompatSpinner spinnerVan2,
      @NonNull AppCompatSpinner spinnerVan3, @NonNull TabLayout tabLayout) {
    this.rootView = rootView;
    this.editName = editName;
    this.editVop = editVop;
    this.labelDetailVan1 = labelDetailVan1;
    this.labelDetailVan2 = labelDetailVan2;
    this.labelName = labelName;
    this.labelVan1 = labelVan1;
    this.labelVan2 = labelVan2;
    this.labelVan3 = labelVan3;
    this.labelVop = labelVop;
    this.layoutGeneral = layoutGeneral;
    this.layoutOptions = layoutOptions;
    this.lvFlags = lvFlags;
    this.spinnerDetailVan1 = spinnerDetailVan1;
    this.spinnerDetailVan2 = spinnerDetailVan2;
    this.spinnerVan1 = spinnerVan1;
    this.spinnerVan2 = spinnerVan2;
    this.spinnerVan3 = spinnerVan3;
    this.tabLayout = tabLayout;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVopBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with a null parent and no attachment, so the root gets no layout parameters from a
    // container at this point.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVopBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout parameters here. addView below attaches the root when
    // asked, and a true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_vop, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVopBinding bind(@NonNull View rootView) {
    int id;
    // Each step writes id before looking up that view, so a break leaves id holding the failing
    // one. Because the steps run from editName to tabLayout, an error about tabLayout means all
    // seventeen earlier views were found.
    missingId: {
      id = R.id.editName;
      AppCompatEditText editName = ViewBindings.findChildViewById(rootView, id);
      if (editName == null) {
        break missingId;
      }

      id = R.id.editVop;
      AppCompatEditText editVop = ViewBindings.findChildViewById(rootView, id);
      if (editVop == null) {
        break missingId;
      }

      id = R.id.labelDetailVan1;
      AppCompatTextView labelDetailVan1 = ViewBindings.findChildViewById(rootView, id);
      if (labelDetailVan1 == null) {
        break missingId;
      }

      id = R.id.labelDetailVan2;
      AppCompatTextView labelDetailVan2 = ViewBindings.findChildViewById(rootView, id);
      if (labelDetailVan2 == null) {
        break missingId;
      }

      id = R.id.labelName;
      AppCompatTextView labelName = ViewBindings.findChildViewById(rootView, id);
      if (labelName == null) {
        break missingId;
      }

      id = R.id.labelVan1;
      AppCompatTextView labelVan1 = ViewBindings.findChildViewById(rootView, id);
      if (labelVan1 == null) {
        break missingId;
      }

      id = R.id.labelVan2;
      AppCompatTextView labelVan2 = ViewBindings.findChildViewById(rootView, id);
      if (labelVan2 == null) {
        break missingId;
      }

      id = R.id.labelVan3;
      AppCompatTextView labelVan3 = ViewBindings.findChildViewById(rootView, id);
      if (labelVan3 == null) {
        break missingId;
      }

      id = R.id.labelVop;
      AppCompatTextView labelVop = ViewBindings.findChildViewById(rootView, id);
      if (labelVop == null) {
        break missingId;
      }

      id = R.id.layoutGeneral;
      LinearLayout layoutGeneral = ViewBindings.findChildViewById(rootView, id);
      if (layoutGeneral == null) {
        break missingId;
      }

      id = R.id.layoutOptions;
      LinearLayout layoutOptions = ViewBindings.findChildViewById(rootView, id);
      if (layoutOptions == null) {
        break missingId;
      }

      id = R.id.lvFlags;
      // The generic lookup result is assigned to RecyclerView, so a view of another class under
      // R.id.lvFlags throws ClassCastException instead of reaching the null break.
      RecyclerView lvFlags = ViewBindings.findChildViewById(rootView, id);
      if (lvFlags == null) {
        break missingId;
      }

      id = R.id.spinnerDetailVan1;
      AppCompatSpinner spinnerDetailVan1 = ViewBindings.findChildViewById(rootView, id);
      if (spinnerDetailVan1 == null) {
        break missingId;
      }

      id = R.id.spinnerDetailVan2;
      AppCompatSpinner spinnerDetailVan2 = ViewBindings.findChildViewById(rootView, id);
      if (spinnerDetailVan2 == null) {
        break missingId;
      }

      id = R.id.spinnerVan1;
      AppCompatSpinner spinnerVan1 = ViewBindings.findChildViewById(rootView, id);
      if (spinnerVan1 == null) {
        break missingId;
      }

      id = R.id.spinnerVan2;
      AppCompatSpinner spinnerVan2 = ViewBindings.findChildViewById(rootView, id);
      if (spinnerVan2 == null) {
        break missingId;
      }

      id = R.id.spinnerVan3;
      AppCompatSpinner spinnerVan3 = ViewBindings.findChildViewById(rootView, id);
      if (spinnerVan3 == null) {
        break missingId;
      }

      id = R.id.tabLayout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout only at this point. A root of another class throws
      // ClassCastException after all eighteen lookups have succeeded.
      return new ActivityVopBinding((RelativeLayout) rootView, editName, editVop, labelDetailVan1,
          labelDetailVan2, labelName, labelVan1, labelVan2, labelVan3, labelVop, layoutGeneral,
          layoutOptions, lvFlags, spinnerDetailVan1, spinnerDetailVan2, spinnerVan1, spinnerVan2,
          spinnerVan3, tabLayout);
    }
    // getResourceName turns the failing integer id into a qualified name of the form
    // package:id/entry, such as one ending in id/editName, and this string is appended to the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
