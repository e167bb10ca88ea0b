/*
 * Holds typed references to every view of the document screen: number and comment fields, the vop
 * and three ana spinners with their labels, the order search, select and load-unit scan buttons,
 * the order area layouts, a scroll view and a team-work switch. inflate builds the layout and
 * hands it to bind. bind looks up each view by id in a fixed order and either returns a fully
 * populated binding or throws on the first view it cannot find. The selected orders list is
 * wrapped in its own nested binding.
 */
package by.evmetia.tsd.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBindings;

import by.brivenor.searchablespinner.SearchableSpinner;
import by.evmetia.tsd.R;

public final class ActivityDocumentBinding {

    /**
     * Private and exposed through getRoot, so the root is always the RelativeLayout passed to
     * bind.
     */
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final AppCompatButton buttonOrderSearch;

    @NonNull
    public final AppCompatButton buttonOrderSelect;

    @NonNull
    public final AppCompatButton buttonScanLoadUnit;

    /**
     * Both edit fields are AppCompatEditText; their current text is read through these references,
     * and the binding keeps no copy of it.
     */
    @NonNull
    public final AppCompatEditText documentComment;

    @NonNull
    public final AppCompatEditText documentNumber;

    @NonNull
    public final AppCompatTextView labelAna1;

    @NonNull
    public final AppCompatTextView labelAna2;

    @NonNull
    public final AppCompatTextView labelAna3;

    @NonNull
    public final AppCompatTextView labelComment;

    @NonNull
    public final AppCompatTextView labelNum;

    @NonNull
    public final AppCompatTextView labelVop;

    @NonNull
    public final LinearLayout layoutOrder;

    @NonNull
    public final LinearLayout layoutOrderButtons;

    /**
     * A nested binding for an included layout rather than a single view; its own children are
     * reached through its fields.
     */
    @NonNull
    public final SelectedOrdersLayoutBinding layoutOrderList;

    @NonNull
    public final ScrollView scrollView1;

    /**
     * SearchableSpinner comes from the by.brivenor.searchablespinner library, so bind checks only
     * that a view with this id exists and casts it to that class.
     */
    @NonNull
    public final SearchableSpinner spinnerAna1;

    @NonNull
    public final SearchableSpinner spinnerAna2;

    @NonNull
    public final SearchableSpinner spinnerAna3;

    @NonNull
    public final SearchableSpinner spinnerVop;

    @NonNull
    public final SwitchCompat switchTeamWork;

    /**
     * Convenience form with no parent; the returned root has no layout parent until the caller
     * attaches it.
     */
    @NonNull
    public static ActivityDocumentBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityDocumentBinding inflate(@NonNull LayoutInflater inflater,
                                                  @Nullable ViewGroup parent,
                                                  boolean attachToParent) {
        // Passing false here and adding the view afterwards keeps the returned root the layout
        // itself rather than the parent, so bind can read the views beneath it; a true
        // attachToParent with a null parent throws NullPointerException at addView.
        @NonNull
        View root = inflater.inflate(R.layout.activity_document, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Private, so instances come only from bind, which reaches this call only after every lookup
     * has succeeded.
     */
    private ActivityDocumentBinding(@NonNull RelativeLayout rootView,
            @NonNull AppCompatButton buttonOrderSearch, @NonNull AppCompatButton buttonOrderSelect,
            @NonNull AppCompatButton buttonScanLoadUnit,
            @NonNull AppCompatEditText documentComment, @NonNull AppCompatEditText documentNumber,
            @NonNull AppCompatTextView labelAna1, @NonNull AppCompatTextView labelAna2,
            @NonNull AppCompatTextView labelAna3, @NonNull AppCompatTextView labelComment,
            @NonNull AppCompatTextView labelNum, @NonNull AppCompatTextView labelVop,
            @NonNull LinearLayout layoutOrder, @NonNull LinearLayout layoutOrderButtons,
            @NonNull SelectedOrdersLayoutBinding layoutOrderList, @NonNull ScrollView scrollView1,
            @NonNull SearchableSpinner spinnerAna1, @NonNull SearchableSpinner spinnerAna2,
            @NonNull SearchableSpinner spinnerAna3, @NonNull SearchableSpinner spinnerVop,
            @NonNull SwitchCompat switchTeamWork) {
        this.rootView = rootView;
        this.buttonOrderSearch = buttonOrderSearch;
        this.buttonOrderSelect = buttonOrderSelect;
        this.buttonScanLoadUnit = buttonScanLoadUnit;
        this.documentComment = documentComment;
        this.documentNumber = documentNumber;
        this.labelAna1 = labelAna1;
        this.labelAna2 = labelAna2;
        this.labelAna3 = labelAna3;
        this.labelComment = labelComment;
        this.labelNum = labelNum;
        this.labelVop = labelVop;
        this.layoutOrder = layoutOrder;
        this.layoutOrderButtons = layoutOrderButtons;
        this.layoutOrderList = layoutOrderList;
        this.scrollView1 = scrollView1;
        this.spinnerAna1 = spinnerAna1;
        this.spinnerAna2 = spinnerAna2;
        this.spinnerAna3 = spinnerAna3;
        this.spinnerVop = spinnerVop;
        this.switchTeamWork = switchTeamWork;
    }

    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * Each lookup assigns id first, then checks for null, and that order lets the throw report the
     * right resource. Example: if labelNum is absent but all earlier views exist, id equals
     * R.id.labelNum when the block is left, and the message names that resource.
     */
    @NonNull
    public static ActivityDocumentBinding bind(@NonNull View rootView) {
        int id;
        // The labeled block stands in for nested ifs, so every check is a single break to the
        // shared error path.
        missingId: {
            id = R.id.buttonOrderSearch;
            // findChildViewById searches the root's descendants, and the result is cast to the
            // declared type by assignment, so a view of a different class throws
            // ClassCastException rather than breaking out.
            AppCompatButton buttonOrderSearch = ViewBindings.findChildViewById(rootView, id);
            if (buttonOrderSearch == null) {
                break missingId;
            }

            id = R.id.buttonOrderSelect;
            AppCompatButton buttonOrderSelect = ViewBindings.findChildViewById(rootView, id);
            if (buttonOrderSelect == null) {
                break missingId;
            }

            id = R.id.buttonScanLoadUnit;
            AppCompatButton buttonScanLoadUnit = ViewBindings.findChildViewById(rootView, id);
            if (buttonScanLoadUnit == null) {
                break missingId;
            }

            id = R.id.documentComment;
            AppCompatEditText documentComment = ViewBindings.findChildViewById(rootView, id);
            if (documentComment == null) {
                break missingId;
            }

            id = R.id.documentNumber;
            AppCompatEditText documentNumber = ViewBindings.findChildViewById(rootView, id);
            if (documentNumber == null) {
                break missingId;
            }

            id = R.id.labelAna1;
            AppCompatTextView labelAna1 = ViewBindings.findChildViewById(rootView, id);
            if (labelAna1 == null) {
                break missingId;
            }

            id = R.id.labelAna2;
            AppCompatTextView labelAna2 = ViewBindings.findChildViewById(rootView, id);
            if (labelAna2 == null) {
                break missingId;
            }

            id = R.id.labelAna3;
            AppCompatTextView labelAna3 = ViewBindings.findChildViewById(rootView, id);
            if (labelAna3 == null) {
                break missingId;
            }

            id = R.id.labelComment;
            AppCompatTextView labelComment = ViewBindings.findChildViewById(rootView, id);
            if (labelComment == null) {
                break missingId;
            }

            id = R.id.labelNum;
            AppCompatTextView labelNum = ViewBindings.findChildViewById(rootView, id);
            if (labelNum == null) {
                break missingId;
            }

            id = R.id.labelVop;
            AppCompatTextView labelVop = ViewBindings.findChildViewById(rootView, id);
            if (labelVop == null) {
                break missingId;
            }

            id = R.id.layoutOrder;
            LinearLayout layoutOrder = ViewBindings.findChildViewById(rootView, id);
            if (layoutOrder == null) {
                break missingId;
            }

            // Lookup is by resource id only, so the field name does not have to match the id name.
            id = R.id.layout_order_buttons;
            LinearLayout layoutOrderButtons = ViewBindings.findChildViewById(rootView, id);
            if (layoutOrderButtons == null) {
                break missingId;
            }

            id = R.id.layout_order_list;
            // Looked up as a plain View because the included layout is typed by the nested
            // binding.
            View layoutOrderList = ViewBindings.findChildViewById(rootView, id);
            if (layoutOrderList == null) {
                break missingId;
            }
            // The included layout is bound as soon as its container is found, before the remaining
            // lookups run, so any failure inside SelectedOrdersLayoutBinding.bind surfaces before
            // later missing views are checked.
            SelectedOrdersLayoutBinding binding_layoutOrderList = SelectedOrdersLayoutBinding.bind(layoutOrderList);

            id = R.id.scrollView1;
            ScrollView scrollView1 = ViewBindings.findChildViewById(rootView, id);
            if (scrollView1 == null) {
                break missingId;
            }

            id = R.id.spinnerAna1;
            SearchableSpinner spinnerAna1 = ViewBindings.findChildViewById(rootView, id);
            if (spinnerAna1 == null) {
                break missingId;
            }

            id = R.id.spinnerAna2;
            SearchableSpinner spinnerAna2 = ViewBindings.findChildViewById(rootView, id);
            if (spinnerAna2 == null) {
                break missingId;
            }

            id = R.id.spinnerAna3;
            SearchableSpinner spinnerAna3 = ViewBindings.findChildViewById(rootView, id);
            if (spinnerAna3 == null) {
                break missingId;
            }

            id = R.id.spinnerVop;
            SearchableSpinner spinnerVop = ViewBindings.findChildViewById(rootView, id);
            if (spinnerVop == null) {
                break missingId;
            }

            id = R.id.switchTeamWork;
            SwitchCompat switchTeamWork = ViewBindings.findChildViewById(rootView, id);
            if (switchTeamWork == null) {
                break missingId;
            }

            // The cast to RelativeLayout throws ClassCastException if bind is given a root of
            // another type.
            return new ActivityDocumentBinding((RelativeLayout) rootView, buttonOrderSearch,
                    buttonOrderSelect, buttonScanLoadUnit, documentComment, documentNumber,
                    labelAna1, labelAna2, labelAna3, labelComment, labelNum, labelVop, layoutOrder,
                    layoutOrderButtons, binding_layoutOrderList, scrollView1, spinnerAna1,
                    spinnerAna2, spinnerAna3, spinnerVop, switchTeamWork);
        }
        // Converts the numeric id of the first missing view into its resource name for the
        // message; this line is reached only by a break out of the block.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
