/*
 * Binds an already inflated content view whose root is a ConstraintLayout. It resolves nine child
 * views by id: three buttons, four text views, a RelativeLayout and the app's own ListView. The
 * root itself is exposed through the public content field. Only bind is offered. It checks the ids
 * in field order and calls the private constructor once every view is found. Otherwise it throws a
 * NullPointerException naming the first id it could not find.
 */
package by.evmetia.tsd.databinding;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import by.evmetia.tsd.R;
import by.evmetia.tsd.ui.global.ListView;

public final class ContentMainBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton buttonStock;

  /**
   * Refers to the same object as the private root, so it is the way callers reach the root, since
   * no getRoot exists here.
   */
  @NonNull
  public final ConstraintLayout content;

  @NonNull
  public final AppCompatTextView demo;

  @NonNull
  public final RelativeLayout demoLayout;

  @NonNull
  public final AppCompatTextView deviceId;

  @NonNull
  public final AppCompatButton getLicButton;

  @NonNull
  public final AppCompatTextView info;

  @NonNull
  public final ListView listViewMenu;

  @NonNull
  public final AppCompatButton scanLicButton;

  @NonNull
  public final AppCompatTextView updateAvailable;

  private ContentMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton buttonStock, @NonNull ConstraintLayout content,
      @NonNull AppCompatTextView demo, @NonNull RelativeLayout demoLayout,
      @NonNull AppCompatTextView deviceId, @NonNull AppCompatButton getLicButton,
      @NonNull AppCompatTextView info, @NonNull ListView listViewMenu,
      @NonNull AppCompatButton scanLicButton, @NonNull AppCompatTextView updateAvailable) {
    this.rootView = rootView;
    this.buttonStock = buttonStock;
    this.content = content;
    this.demo = demo;
    this.demoLayout = demoLayout;
    this.deviceId = deviceId;
    this.getLicButton = getLicButton;
    this.info = info;
    this.listViewMenu = listViewMenu;
    this.scanLicButton = scanLicButton;
    this.updateAvailable = updateAvailable;
  }

  @NonNull
  public static ContentMainBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // buttonStock is checked before the root is cast. A root of the wrong class therefore shows
      // up as ClassCastException only when buttonStock exists, and as the missing-id exception
      // otherwise.
      id = R.id.buttonStock;
      AppCompatButton buttonStock = ViewBindings.findChildViewById(rootView, id);
      if (buttonStock == null) {
        break missingId;
      }

      // The root view itself is the "content" layout
      ConstraintLayout content = (ConstraintLayout) rootView;

      // From here the lookups follow field order, demo through updateAvailable. Each sets id first
      // so a break reports the right name.
      id = R.id.demo;
      AppCompatTextView demo = ViewBindings.findChildViewById(rootView, id);
      if (demo == null) {
        break missingId;
      }

      id = R.id.demoLayout;
      RelativeLayout demoLayout = ViewBindings.findChildViewById(rootView, id);
      if (demoLayout == null) {
        break missingId;
      }

      id = R.id.deviceId;
      AppCompatTextView deviceId = ViewBindings.findChildViewById(rootView, id);
      if (deviceId == null) {
        break missingId;
      }

      id = R.id.getLicButton;
      AppCompatButton getLicButton = ViewBindings.findChildViewById(rootView, id);
      if (getLicButton == null) {
        break missingId;
      }

      id = R.id.info;
      AppCompatTextView info = ViewBindings.findChildViewById(rootView, id);
      if (info == null) {
        break missingId;
      }

      id = R.id.listViewMenu;
      // The target type is by.evmetia.tsd.ui.global.ListView, not android.widget.ListView. A
      // framework ListView under this id fails the cast on assignment.
      ListView listViewMenu = ViewBindings.findChildViewById(rootView, id);
      if (listViewMenu == null) {
        break missingId;
      }

      id = R.id.scanLicButton;
      AppCompatButton scanLicButton = ViewBindings.findChildViewById(rootView, id);
      if (scanLicButton == null) {
        break missingId;
      }

      id = R.id.updateAvailable;
      AppCompatTextView updateAvailable = ViewBindings.findChildViewById(rootView, id);
      if (updateAvailable == null) {
        break missingId;
      }

      // rootView is cast again to the ConstraintLayout already held in content, so the rootView
      // and content fields end up referring to one view.
      return new ContentMainBinding((ConstraintLayout) rootView, buttonStock, content, demo,
          demoLayout, deviceId, getLicButton, info, listViewMenu, scanLicButton, updateAvailable);
    }
    // The failing id is turned into its resource name, for example the entry updateAvailable under
    // the app's id type, and reported in the exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
