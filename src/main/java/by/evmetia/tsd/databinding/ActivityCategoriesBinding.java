/*
 * Holds typed references to the categories screen layout, whose root is a RelativeLayout
 * containing a RecyclerView. Callers create it with inflate, or wrap an existing view with bind,
 * then use getRoot as the content view and recyclerView for the list.
 */
package by.evmetia.tsd.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import by.evmetia.tsd.R;

public final class ActivityCategoriesBinding {

    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final RecyclerView recyclerView;

    @NonNull
    public static ActivityCategoriesBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityCategoriesBinding inflate(@NonNull LayoutInflater inflater,
                                                    @Nullable ViewGroup parent,
                                                    boolean attachToParent) {
        // Inflates without attaching so bind receives the layout's own root; when attachToParent
        // is true the root is added by hand, which throws NullPointerException if parent is null.
        @NonNull
        View root = inflater.inflate(R.layout.activity_categories, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    private ActivityCategoriesBinding(@NonNull RelativeLayout rootView,
            @NonNull RecyclerView recyclerView) {
        this.rootView = rootView;
        this.recyclerView = recyclerView;
    }

    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityCategoriesBinding bind(@NonNull View rootView) {
        int id;
        // A missing view breaks out of this labeled block to the throw below, with id still
        // holding the view that was not found.
        missingId: {
            id = R.id.recycler_view;
            RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
            if (recyclerView == null) {
                break missingId;
            }

            // The cast throws ClassCastException if bind is given a root that is not a
            // RelativeLayout.
            return new ActivityCategoriesBinding((RelativeLayout) rootView, recyclerView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
