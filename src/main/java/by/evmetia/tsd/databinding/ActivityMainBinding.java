/*
 * Holds typed references to the main screen: a DrawerLayout root with an included app bar, a
 * navigation view and two text views for the device IP and the support link. bind checks each
 * required child and throws with the name of the first one missing. The app bar is bound as its
 * own nested binding.
 */
package by.evmetia.tsd.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBindings;

import by.evmetia.tsd.R;

import com.google.android.material.navigation.NavigationView;

public final class ActivityMainBinding {

    @NonNull
    private final DrawerLayout rootView;

    @NonNull
    public final AppBarMainBinding appBarMain;

    /**
     * The same object as rootView; both fields are set from the root in bind.
     */
    @NonNull
    public final DrawerLayout drawerLayout;

    @NonNull
    public final AppCompatTextView myIp;

    @NonNull
    public final NavigationView navView;

    @NonNull
    public final AppCompatTextView supportLink;

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
                                              @Nullable ViewGroup parent,
                                              boolean attachToParent) {
        @NonNull
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    private ActivityMainBinding(@NonNull DrawerLayout rootView, @NonNull AppBarMainBinding appBarMain,
            @NonNull DrawerLayout drawerLayout, @NonNull AppCompatTextView myIp,
            @NonNull NavigationView navView, @NonNull AppCompatTextView supportLink) {
        this.rootView = rootView;
        this.appBarMain = appBarMain;
        this.drawerLayout = drawerLayout;
        this.myIp = myIp;
        this.navView = navView;
        this.supportLink = supportLink;
    }

    @NonNull
    public DrawerLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // The app bar include is found as a plain View and handed to AppBarMainBinding.bind
            // right away, before the remaining views are checked.
            id = R.id.app_bar_main;
            View appBarMain = ViewBindings.findChildViewById(rootView, id);
            if (appBarMain == null) {
                break missingId;
            }
            AppBarMainBinding binding_appBarMain = AppBarMainBinding.bind(appBarMain);

            // The drawer is the root itself, so it is cast rather than looked up;
            // findChildViewById searches below the root and would not match the root's own id. A
            // root of another type throws ClassCastException here.
            DrawerLayout drawerLayout = (DrawerLayout) rootView;

            id = R.id.my_ip;
            AppCompatTextView myIp = ViewBindings.findChildViewById(rootView, id);
            if (myIp == null) {
                break missingId;
            }

            id = R.id.nav_view;
            NavigationView navView = ViewBindings.findChildViewById(rootView, id);
            if (navView == null) {
                break missingId;
            }

            id = R.id.support_link;
            AppCompatTextView supportLink = ViewBindings.findChildViewById(rootView, id);
            if (supportLink == null) {
                break missingId;
            }

            return new ActivityMainBinding((DrawerLayout) rootView, binding_appBarMain, drawerLayout,
                    myIp, navView, supportLink);
        }
        // Reached only by breaking out of the block; id then names the first missing view, for
        // example R.id.nav_view if my_ip was found but nav_view was not.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
