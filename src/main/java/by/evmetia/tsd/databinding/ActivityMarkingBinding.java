/*
 * Holds typed references to the marking screen: text views for accepted and trust-accepted counts
 * and totals, the scanned barcode with its name, a lot id and a scan prompt, an icon, a custom
 * ListView, create-box and trust-accept buttons, and a floating menu button. inflate creates the
 * layout and calls bind. bind checks every view by id in a fixed order and throws on the first
 * missing one, so a returned binding always has every field set.
 */
package by.evmetia.tsd.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBindings;

import by.evmetia.tsd.R;
import by.evmetia.tsd.ui.global.ListView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class ActivityMarkingBinding {

    /**
     * Private and exposed through getRoot; bind casts the given root to RelativeLayout.
     */
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final AppCompatTextView acceptedCount;

    @NonNull
    public final AppCompatTextView acceptedTotalText;

    /**
     * barcode and barcodeName are display text views, and the binding itself holds no barcode
     * data.
     */
    @NonNull
    public final AppCompatTextView barcode;

    @NonNull
    public final AppCompatTextView barcodeName;

    @NonNull
    public final AppCompatButton buttonCreateBox;

    @NonNull
    public final AppCompatButton buttonTrustAccept;

    /**
     * A Material FloatingActionButton, unlike the AppCompat widgets around it; bind casts the
     * found view to this class.
     */
    @NonNull
    public final FloatingActionButton fabMenuBox;

    @NonNull
    public final AppCompatImageView icon;

    @NonNull
    public final AppCompatTextView idLot;

    @NonNull
    public final AppCompatTextView invitationToScan;

    /**
     * Typed as the project's own by.evmetia.tsd.ui.global.ListView, not android.widget.ListView,
     * so only that class's members are available through this field.
     */
    @NonNull
    public final ListView listView;

    @NonNull
    public final AppCompatTextView trustAcceptCount;

    @NonNull
    public final AppCompatTextView trustAcceptCountText;

    /**
     * No-parent form; the caller attaches getRoot itself, for example as an activity content view.
     */
    @NonNull
    public static ActivityMarkingBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMarkingBinding inflate(@NonNull LayoutInflater inflater,
                                                 @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attach false and adding by hand keeps root the inflated layout;
        // attachToParent true with a null parent throws NullPointerException at addView.
        @NonNull
        View root = inflater.inflate(R.layout.activity_marking, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Private, so the only way to get an instance is bind, after every lookup has succeeded.
     */
    private ActivityMarkingBinding(@NonNull RelativeLayout rootView,
            @NonNull AppCompatTextView acceptedCount, @NonNull AppCompatTextView acceptedTotalText,
            @NonNull AppCompatTextView barcode, @NonNull AppCompatTextView barcodeName,
            @NonNull AppCompatButton buttonCreateBox, @NonNull AppCompatButton buttonTrustAccept,
            @NonNull FloatingActionButton fabMenuBox, @NonNull AppCompatImageView icon,
            @NonNull AppCompatTextView idLot, @NonNull AppCompatTextView invitationToScan,
            @NonNull ListView listView, @NonNull AppCompatTextView trustAcceptCount,
            @NonNull AppCompatTextView trustAcceptCountText) {
        this.rootView = rootView;
        this.acceptedCount = acceptedCount;
        this.acceptedTotalText = acceptedTotalText;
        this.barcode = barcode;
        this.barcodeName = barcodeName;
        this.buttonCreateBox = buttonCreateBox;
        this.buttonTrustAccept = buttonTrustAccept;
        this.fabMenuBox = fabMenuBox;
        this.icon = icon;
        this.idLot = idLot;
        this.invitationToScan = invitationToScan;
        this.listView = listView;
        this.trustAcceptCount = trustAcceptCount;
        this.trustAcceptCountText = trustAcceptCountText;
    }

    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMarkingBinding bind(@NonNull View rootView) {
        int id;
        // Each step sets id before the lookup, so a break leaves id pointing at the view that
        // failed and the later lookups are skipped.
        missingId: {
            // Lookups run in the same order as the constructor parameters; if both acceptedCount
            // and barcode are missing, the error names acceptedCount because it is checked first.
            id = R.id.acceptedCount;
            AppCompatTextView acceptedCount = ViewBindings.findChildViewById(rootView, id);
            if (acceptedCount == null) {
                break missingId;
            }

            id = R.id.acceptedTotalText;
            AppCompatTextView acceptedTotalText = ViewBindings.findChildViewById(rootView, id);
            if (acceptedTotalText == null) {
                break missingId;
            }

            id = R.id.barcode;
            AppCompatTextView barcode = ViewBindings.findChildViewById(rootView, id);
            if (barcode == null) {
                break missingId;
            }

            id = R.id.barcodeName;
            AppCompatTextView barcodeName = ViewBindings.findChildViewById(rootView, id);
            if (barcodeName == null) {
                break missingId;
            }

            id = R.id.buttonCreateBox;
            AppCompatButton buttonCreateBox = ViewBindings.findChildViewById(rootView, id);
            if (buttonCreateBox == null) {
                break missingId;
            }

            id = R.id.buttonTrustAccept;
            AppCompatButton buttonTrustAccept = ViewBindings.findChildViewById(rootView, id);
            if (buttonTrustAccept == null) {
                break missingId;
            }

            id = R.id.fabMenuBox;
            // Every lookup, this one included, searches only below rootView.
            FloatingActionButton fabMenuBox = ViewBindings.findChildViewById(rootView, id);
            if (fabMenuBox == null) {
                break missingId;
            }

            id = R.id.icon;
            AppCompatImageView icon = ViewBindings.findChildViewById(rootView, id);
            if (icon == null) {
                break missingId;
            }

            id = R.id.idLot;
            AppCompatTextView idLot = ViewBindings.findChildViewById(rootView, id);
            if (idLot == null) {
                break missingId;
            }

            id = R.id.invitationToScan;
            AppCompatTextView invitationToScan = ViewBindings.findChildViewById(rootView, id);
            if (invitationToScan == null) {
                break missingId;
            }

            // The field type is by.evmetia.tsd.ui.global.ListView. If the view with this id is of
            // another class, the assignment throws ClassCastException instead of taking the
            // missingId path.
            id = R.id.listView;
            ListView listView = ViewBindings.findChildViewById(rootView, id);
            if (listView == null) {
                break missingId;
            }

            // trustAcceptCount and trustAcceptCountText are separate views checked one after the
            // other, so either one missing stops the bind.
            id = R.id.trustAcceptCount;
            AppCompatTextView trustAcceptCount = ViewBindings.findChildViewById(rootView, id);
            if (trustAcceptCount == null) {
                break missingId;
            }

            id = R.id.trustAcceptCountText;
            AppCompatTextView trustAcceptCountText = ViewBindings.findChildViewById(rootView, id);
            if (trustAcceptCountText == null) {
                break missingId;
            }

            // The RelativeLayout cast throws ClassCastException when bind is called on a root of
            // another type.
            return new ActivityMarkingBinding((RelativeLayout) rootView, acceptedCount,
                    acceptedTotalText, barcode, barcodeName, buttonCreateBox, buttonTrustAccept,
                    fabMenuBox, icon, idLot, invitationToScan, listView, trustAcceptCount,
                    trustAcceptCountText);
        }
        // getResourceName turns the numeric id into its full resource name for the message; the
        // NullPointerException signals a layout that lacks a required view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
