/*
 * Gives a framework PreferenceActivity AppCompat behaviour by routing its content views, menu
 * inflater, action bar and lifecycle callbacks through a single AppCompatDelegate. The delegate is
 * created lazily on first use and reused by every override. In onCreate the delegate is called
 * before the framework method; in the other lifecycle callbacks the framework method runs first.
 * Subclasses must call super in these callbacks so the delegate receives every lifecycle step.
 */
package by.evmetia.tsd.ui.preference;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class AppCompatPreferenceActivity extends PreferenceActivity {
    /**
     * Created on the first getDelegate call, so every override works with the same instance.
     */
    private AppCompatDelegate delegate;

    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            // The callback argument is null, so no AppCompatCallback is registered.
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    /**
     * addContentView and all three setContentView overloads go only to the delegate, not to
     * PreferenceActivity's own handling.
     */
    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().a(view, params);
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().i();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().h();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().k();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
        getDelegate().onConfigurationChanged(newConfiguration);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both delegate calls come before super.onCreate, in this order.
        getDelegate().j();
        getDelegate().m(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Here, and in onPostCreate, onPostResume and onStop, the framework callback runs before
        // the delegate call.
        super.onDestroy();
        getDelegate().n();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().o(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().p();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().s();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().u(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().w(view, params);
    }
}
