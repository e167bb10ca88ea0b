/*
 * Builds, shows and returns the app's AlertDialogs from static helpers. It covers warnings and
 * errors, yes/no questions, text input, ticket and warehouse pickers, HTML panels in a WebView,
 * login, search-field choice, plain lists, image viewers, a scan prompt, a date-plus-days
 * calculator and two lot-status checks. Most helpers go through builder, which themes the dialog
 * and adds a coloured custom title, and then dialog, which adds an HTML message, makes the dialog
 * non-cancelable and wires the buttons to the listener interfaces declared here. Helpers that must
 * validate input replace the positive button's click handler inside an OnShowListener, because the
 * button exists only once the dialog is shown. Several pickers read and write the last choice
 * through Preferences keys.
 */
package by.evmetia.tsd.ui.global.extentions;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import by.ellazo.marking.a1.api.model.Lot;
import by.brivenor.HtmlBuilder;
import by.brivenor.KeyboardUtils;
import by.brivenor.extentions.DateExtentions;
import by.brivenor.extentions.NumberExtentionsKt;
import by.brivenor.extentions.StringExtentionsKt;
import by.brivenor.searchablespinner.SearchableSpinner;
import by.evmetia.tsd.R;
import by.evmetia.tsd.data.database.dao.AnaDao;
import by.evmetia.tsd.data.database.dao.BatchDao;
import by.evmetia.tsd.data.database.dao.CategoryDao;
import by.evmetia.tsd.data.database.dao.GoodsDao;
import by.evmetia.tsd.data.database.dao.VanDao;
import by.evmetia.tsd.data.database.dao.VopDao;
import by.evmetia.tsd.data.database.entity.AnaEntity;
import by.evmetia.tsd.data.database.entity.BatchEntity;
import by.evmetia.tsd.data.database.entity.CategoryEntity;
import by.evmetia.tsd.data.database.entity.DocumentEntity;
import by.evmetia.tsd.data.database.entity.GoodsEntity;
import by.evmetia.tsd.data.database.entity.SimpleEntity;
import by.evmetia.tsd.data.database.entity.UnitLoadEntity;
import by.evmetia.tsd.data.database.entity.VanEntity;
import by.evmetia.tsd.global.Const;
import by.evmetia.tsd.global.Dirs;
import by.evmetia.tsd.global.Preferences;
import by.evmetia.tsd.global.ScannerData;
import by.evmetia.tsd.global.SimpleArrayList;
import by.evmetia.tsd.ui.global.Malevich;
import by.evmetia.tsd.ui.global.activities.BaseActivity;
import by.evmetia.tsd.ui.global.adapters.SimpleListAdapter;
import by.evmetia.tsd.ui.global.inputfilters.DoubleInputFilter;
import by.evmetia.tsd.ui.global.textwatchers.DateTextWatcher;
import by.evmetia.tsd.ui.global.validators.DateValidator;
import by.evmetia.tsd.ui.obmen.LoggedUser;
import by.evmetia.tsd.ui.obmen.lsfusion.TeamWorkDocumentsAdapter;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.textfield.TextInputEditText;
import com.ncorti.slidetoact.SlideToActView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared abstract and holds only static methods and nested listener interfaces, so it is used
 * without an instance and keeps no state between calls.
 */
public abstract class DialogExtentions {

    //region DEFAULT DIALOG

    public static AlertDialog alert(Context context, Integer message) {
        // Uses R.string.alert as the title and resolves the message resource here. The String
        // overload then builds a warning dialog with no listener, shows it and returns it.
        return alert(context, R.string.alert, context.getString(message), null);
    }

    /**
     * Same as the resource alert, but it reaches the error path, whose error icon makes builder
     * paint the title bar red instead of the primary colour.
     */
    public static AlertDialog error(Context context, Integer message) {
        return error(context, R.string.alert, context.getString(message), null);
    }

    public static AlertDialog alert(Context context, Integer title, Integer message) {
        return alert(context, title, context.getString(message), null);
    }

    /**
     * Both resource ids are unboxed by getString, so a null title or message throws a
     * NullPointerException here. The String-message alert overload is the one that accepts a null
     * title. The returned dialog is already showing.
     */
    public static AlertDialog alert(Context context, Integer title, Integer message, OnClickListener listener) {
        AlertDialog.Builder builder = dialog(context, context.getString(title), R.drawable.ic_alert_warning, context.getString(message), R.string.ok, null, listener);
        builder.setIcon(R.drawable.ic_alert_warning);

        // Created and shown here, and returned so the caller can close it early or check whether
        // it is still showing.
        AlertDialog alert = builder.create();
        alert.show();
        return alert;
    }

    /**
     * Passing ic_alert_error both to dialog and to setIcon is what selects the red title
     * background inside builder. Any other icon gives colorPrimary.
     */
    public static AlertDialog error(Context context, Integer title, Integer message, OnClickListener listener) {
        AlertDialog.Builder builder = dialog(context, context.getString(title), R.drawable.ic_alert_error, context.getString(message), R.string.ok, null, listener);
        builder.setIcon(R.drawable.ic_alert_error);

        AlertDialog alert = builder.create();
        alert.show();
        return alert;
    }

    /**
     * Turns an optional title resource into text. A null id gives a null title, and the String
     * builder then adds no title view at all.
     */
    private static AlertDialog.Builder builder(Context context, Integer titleResId, Integer iconRes) {
        String title = null;
        if (titleResId != null) title = context.getString(titleResId);
        return builder(context, title, iconRes);
    }

    public static AlertDialog alert(Context context, String message) {
        return alert(context, R.string.alert, message, null);
    }

    public static AlertDialog error(Context context, Integer title, String message) {
        return error(context, title, message, null);
    }

    /**
     * Every dialog in this class starts here with AlertDialogTheme. When a title is given, the
     * dialog_title layout is inflated and used as a custom title, so the standard title text is
     * not used.
     */
    public static AlertDialog.Builder builder(Context context, String title, Integer iconRes) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);

        if (title != null) {
            View customTitle = LayoutInflater.from(context).inflate(R.layout.dialog_title, null, false);
            if (customTitle != null) {
                builder.setCustomTitle(customTitle);

                int bgColor;

                // The dialog_title layout must contain a TextView with id title. The text is
                // forced to white so it stays readable on either background colour.
                TextView titleText = customTitle.findViewById(R.id.title);
                titleText.setText(title);
                titleText.setTextColor(ContextCompat.getColor(context, android.R.color.white));
                // The colour depends only on the icon: the error drawable gives colorRed, and
                // anything else, including a null icon, gives colorPrimary. For example, question
                // passes the warning icon and gets the primary colour, while questionError passes
                // the error icon and gets red.
                if (iconRes != null && iconRes == R.drawable.ic_alert_error)
                    bgColor = R.color.colorRed;
                else
                    bgColor = R.color.colorPrimary;

                customTitle.setBackgroundResource(bgColor);
            } else {
                // Reached only if inflation yields no view. The title then falls back to the
                // theme's standard title text.
                builder.setTitle(title);
            }
        }

        if (iconRes != null) builder.setIcon(iconRes);

        return builder;
    }

    /**
     * Short form for callers that need only the simple OnClickListener and no which-aware
     * listener.
     */
    private static AlertDialog.Builder dialog(Context context, String title, Integer icon, String message, Integer positiveText, Integer negativeText, OnClickListener listener) {
        return dialog(context, title, icon, message, positiveText, negativeText, listener, null);
    }

    /**
     * Core assembly. The message is parsed with HtmlCompat in legacy mode, so markup such as <b>
     * or <br> in message strings is rendered, and a bare '<' in the text is read as markup.
     */
    private static AlertDialog.Builder dialog(Context context, String title, Integer icon, String message, Integer positiveText, Integer negativeText, OnClickListener listener, OnClickWhichListener listenerOnClickWhich) {
        AlertDialog.Builder builder = builder(context, title, icon);

        if (message != null)
            builder.setMessage(HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY));

        // Every dialog built here ignores the back key and taps outside it. It closes only through
        // its buttons or through code.
        builder.setCancelable(false);
        // The positive button calls both listeners when they are set. OnClickListener gets only
        // the dialog, and OnClickWhichListener also gets which (BUTTON_POSITIVE). The framework
        // then dismisses the dialog unless a caller later replaces the button's click handler.
        if (positiveText != null)
            builder.setPositiveButton(positiveText, (dialog, which) -> {
                if (listener != null) listener.onClick(dialog);
                if (listenerOnClickWhich != null) listenerOnClickWhich.onClick(dialog, which);

            });
        // The negative button reports only to the which-aware listener. A caller that passes just
        // an OnClickListener is never told that the user pressed the negative button.
        if (negativeText != null)
            builder.setNegativeButton(negativeText, (dialog, which) -> {
                if (listenerOnClickWhich != null) listenerOnClickWhich.onClick(dialog, which);

            });

        return builder;
    }

    /**
     * Callback for the lot dialogs. valid is true only when the lot status was judged valid.
     */
    public interface OnClickListenerWithLotStatus {
        void onClick(DialogInterface dialog, boolean valid);
    }

    /**
     * Button callback that carries only the dialog. It is used for confirm-style buttons where the
     * choice itself is implied.
     */
    public interface OnClickListener {
        void onClick(DialogInterface dialog);
    }

    /**
     * Button callback that also carries which, so one listener can tell the positive button (-1)
     * from the negative button (-2).
     */
    public interface OnClickWhichListener {
        void onClick(DialogInterface dialog, int which);
    }

    /**
     * Unlike the resource-message alert, this overload accepts a null title and then shows a
     * dialog with no title bar. The message may contain HTML.
     */
    public static AlertDialog alert(Context context, Integer title, String message, OnClickListener listener) {
        AlertDialog.Builder builder = dialog(context, title == null ? null : context.getString(title), R.drawable.ic_alert_warning, message, R.string.ok, null, listener);
        builder.setIcon(R.drawable.ic_alert_warning);

        AlertDialog alert = builder.create();
        alert.show();
        return alert;
    }

    /**
     * The title id is unboxed, so it must not be null. The message string is rendered as HTML.
     */
    public static AlertDialog error(Context context, Integer title, String message, OnClickListener listener) {
        AlertDialog.Builder builder = dialog(context, context.getString(title), R.drawable.ic_alert_error, message, R.string.ok, null, listener);
        builder.setIcon(R.drawable.ic_alert_error);

        AlertDialog alert = builder.create();
        alert.show();
        return alert;
    }

    //endregion

    //region QUESTION DIALOG

    public static AlertDialog question(Context context, Integer title, Integer message, OnClickListener listener) {
        // Resolves both resources and delegates to the String question, which shows the dialog
        // with Yes/No buttons.
        return question(context, context.getString(title), context.getString(message), listener);
    }

    /**
     * Resource title with a ready message string. The message may already contain HTML from the
     * caller.
     */
    public static AlertDialog question(Context context, Integer title, String message, OnClickListener listener) {
        return question(context, context.getString(title), message, listener);
    }

    /**
     * Resolves the title and delegates to questionError, which gives a red title bar.
     */
    public static AlertDialog questionError(Context context, Integer title, String message, OnClickListener listener) {
        return questionError(context, context.getString(title), message, listener);
    }

    /**
     * Resolves the title and delegates to questionWhich, whose listener hears both Yes and No.
     */
    public static AlertDialog questionWhich(Context context, Integer title, String message, OnClickWhichListener listener) {
        return questionWhich(context, context.getString(title), message, listener);
    }

    /**
     * Yes/No question with a warning icon. The listener runs only on Yes, and No just closes the
     * dialog because the negative button has no which-listener here.
     */
    public static AlertDialog question(Context context, String title, String message, OnClickListener listener) {
        AlertDialog.Builder builder = dialog(context, title, R.drawable.ic_alert_warning, message, R.string.yes, R.string.no, listener);
        builder.setIcon(R.drawable.ic_alert_warning);

        AlertDialog alert = builder.create();
        alert.show();

        return alert;
    }

    /**
     * The error icon passed to dialog turns the title bar red. setIcon then replaces the builder's
     * icon with the warning drawable, which does not change the colour already chosen.
     */
    public static AlertDialog questionError(Context context, String title, String message, OnClickListener listener) {
        AlertDialog.Builder builder = dialog(context, title, R.drawable.ic_alert_error, message, R.string.yes, R.string.no, listener);
        builder.setIcon(R.drawable.ic_alert_warning);

        AlertDialog alert = builder.create();
        alert.show();

        return alert;
    }

    /**
     * Passes the listener as the which-aware callback, so it runs for both buttons: with
     * BUTTON_POSITIVE (-1) on Yes and with BUTTON_NEGATIVE (-2) on No.
     */
    public static AlertDialog questionWhich(Context context, String title, String message, OnClickWhichListener listener) {
        AlertDialog.Builder builder = dialog(context, title, R.drawable.ic_alert_warning, message, R.string.yes, R.string.no, null, listener);
        builder.setIcon(R.drawable.ic_alert_warning);

        AlertDialog alert = builder.create();
        alert.show();

        return alert;
    }

    //endregion

    //region INPUT TEXT DIALOG

    public static AlertDialog dialogWithInputText(Context context, Integer title, Integer icon, Integer message, OnClickWithTextListener listener) {
        // The private helper returns the dialog unshown, so each public wrapper calls show itself.
        // The layout must contain a TextInputEditText with id inputText.
        AlertDialog dialog = dialogWithInputText(context, title, icon, message, R.layout.dialog_text_layout, null, null, android.R.string.ok, R.string.cancel, listener);
        dialog.show();
        return dialog;
    }

    /**
     * Input dialog built from dialog_new_mark_layout, with no icon or message. The listener
     * receives the typed text unchanged.
     */
    public static AlertDialog dialogWithInputMark(Context context, OnClickWithTextListener listener) {
        AlertDialog dialog = dialogWithInputText(context, R.string.new_mark, null, null, R.layout.dialog_new_mark_layout, null, null, android.R.string.ok, R.string.cancel, listener);
        dialog.show();
        return dialog;
    }

    /**
     * Plain string input on dialog_string_layout, with an optional message resource above the
     * field.
     */
    public static AlertDialog dialogWithInputString(Context context, Integer title, Integer message, OnClickWithTextListener listener) {
        AlertDialog dialog = dialogWithInputText(context, title, null, message, R.layout.dialog_string_layout, null, null, android.R.string.ok, R.string.cancel, listener);
        dialog.show();
        return dialog;
    }

    /**
     * Uses dialog_password_layout. Any masking of the typed text comes from that layout, not from
     * this code.
     */
    public static AlertDialog dialogWithInputPassword(Context context, Integer title, Integer message, OnClickWithTextListener listener) {
        AlertDialog dialog = dialogWithInputText(context, title, null, message, R.layout.dialog_password_layout, null, null, android.R.string.ok, R.string.cancel, listener);
        dialog.show();
        return dialog;
    }

    /**
     * Prefills the field with the existing comment so it can be edited. A null or empty comment
     * leaves the field as the layout defines it.
     */
    public static AlertDialog dialogWithInputComment(Context context, String comment, OnClickWithTextListener listener) {
        AlertDialog dialog = dialogWithInputText(context, R.string.comment, null, null, R.layout.dialog_comment_layout, comment, null, android.R.string.ok, R.string.cancel, listener);
        dialog.show();
        return dialog;
    }

    /**
     * A null count leaves the field empty, and otherwise its decimal text is prefilled. Input is
     * limited by a DoubleInputFilter built with 0, 999999 and 0.
     */
    public static AlertDialog dialogWithInputCount(Context context, Integer title, Integer message, Integer count, OnClickWithTextListener listener) {
        AlertDialog dialog = dialogWithInputText(context, title, null, message, R.layout.dialog_count_layout, count != null ? count.toString() : null, new DoubleInputFilter(0d, 999999d, 0), android.R.string.ok, R.string.cancel, listener);
        dialog.show();
        return dialog;
    }

    /**
     * Builds an input dialog but returns it unshown, so callers may adjust it before show. The
     * icon can be null, which gives the primary-coloured title.
     */
    private static AlertDialog dialogWithInputText(Context context, Integer title, Integer icon, Integer message, int layout, String text, InputFilter filter, int positive, int negative, OnClickWithTextListener listener) {
        AlertDialog.Builder builder = builder(context, title, icon);

        if (message != null)
            builder.setMessage(HtmlCompat.fromHtml(context.getString(message), HtmlCompat.FROM_HTML_MODE_LEGACY));

        builder.setCancelable(false);

        View view = LayoutInflater.from(context).inflate(layout, null, false);
        TextInputEditText textInputEditText = view.findViewById(R.id.inputText);

        // TextUtils.isEmpty is true for both null and empty text. In either case the field keeps
        // whatever the layout defines.
        if (!TextUtils.isEmpty(text))
            textInputEditText.setText(text);

        // setFilters replaces the whole filter array, so a filter declared in the layout XML is
        // dropped when one is passed here.
        if (filter != null)
            textInputEditText.setFilters(new InputFilter[]{filter});

        builder.setView(view);
        // Focus is requested before the view is attached so the field is focused when the dialog
        // first appears.
        textInputEditText.requestFocus();

        // The positive button passes the raw text, which may be empty, without validation, and the
        // framework then dismisses the dialog. The negative button only closes it.
        builder.setPositiveButton(positive, (dialog, which) -> {
            if (listener != null) listener.onClick(dialog, textInputEditText.getText().toString());
        });

        builder.setNegativeButton(negative, null);

        AlertDialog dialog = builder.create();

        // The keyboard is requested only when the general showSoftKeyboard preference is on, which
        // matters on devices where a hardware keypad or scanner is the main input.
        if (Preferences.general.showSoftKeyboard)
            KeyboardUtils.initFocusAndShowKeyboard(textInputEditText, context);

        return dialog;
    }

    /**
     * Receives the dialog and the text exactly as typed, without trimming.
     */
    public interface OnClickWithTextListener {
        void onClick(DialogInterface dialog, String text);
    }

    //endregion

    //region TICKET DIALOG

    public static AlertDialog dialogWithSelectTicket(Context context, OnClickSimpleEntityListener listener) {
        // Ticket picker. It reuses dialog_select_ana_layout, which provides a label and a
        // SearchableSpinner, and lists ana entries of one fixed van code.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_select_ana_layout, null, false);

        TextView textLabel = view.findViewById(R.id.label);
        // Cleared first so that a missing van record leaves the label blank instead of showing the
        // layout's placeholder text.
        textLabel.setText(null);

        // The same van code literal is used for the label lookup and for the list below, so the
        // label names the group that the spinner lists.
        VanEntity vanEntity = new VanDao().getEntityByIdVan("ЦН");
        if (vanEntity != null)
            textLabel.setText(vanEntity.name);

        SearchableSpinner spinner = view.findViewById(R.id.spinner);
        spinner.setTitle(context.getString(R.string.ticket));
        spinner.setHintText(context.getString(R.string.hint_select_ticket));
        // The spinner's own pop-up uses its positive button as Cancel. Search is switched off, so
        // the user only scrolls.
        spinner.setPositiveButtonText(context.getString(R.string.cancel));
        spinner.setSearchable(false);

        // Entries are requested sorted by the naim column. A null list leaves the spinner without
        // an adapter, and OK then reports that no ticket is chosen.
        SimpleArrayList list = new AnaDao().getSimpleListByVan("ЦН", "naim");
        if (list != null) {
            SimpleListAdapter adapter = new SimpleListAdapter(context, android.R.layout.simple_list_item_1, list);
            spinner.setAdapter(adapter);

            // Restores the last printed ticket from the lastPrintTicket key. When no key is
            // stored, or getPosition yields null, the first item is selected.
            Integer position = null;
            String lastKeyTicket = Preferences.getString("lastPrintTicket", null);
            if (!StringUtils.isBlank(lastKeyTicket))
                position = adapter.getPosition(lastKeyTicket);

            spinner.setSelection(position == null ? 0 : position);
        }

        // No icon and no listener are given here, because the positive button's handler is
        // replaced once the dialog is shown.
        AlertDialog.Builder builder = dialog(context, context.getString(R.string.select_ticket), null, null, R.string.ok, R.string.cancel, null);
        builder.setView(view);

        AlertDialog dialog = builder.create();
        // The positive handler is replaced after show so that a failed check can return without
        // closing the dialog. The handler installed through the builder would dismiss it on every
        // click.
        dialog.setOnShowListener(dialogInterface -> {
            AlertDialog alert = (AlertDialog) dialogInterface;
            Button button = alert.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setOnClickListener(v -> {

                SimpleEntity simpleEntity = (SimpleEntity) spinner.getSelectedItem();
                // A missing selection or an entry with an empty key keeps the picker open and
                // shows a no-ticket alert on top of it.
                if (simpleEntity == null || TextUtils.isEmpty(simpleEntity.key)) {
                    alert(context, R.string.alert_no_ticket);
                    return;
                }

                // The picker closes before the listener runs. The key is stored only after the
                // listener returns, so a listener that throws leaves the previous choice saved.
                alert.cancel();
                listener.onClick(alert, simpleEntity);

                Preferences.setString("lastPrintTicket", simpleEntity.key);
            });
        });

        // The print icon is set on the built dialog because builder received no icon.
        dialog.setIcon(R.drawable.ic_action_print);
        dialog.show();

        return dialog;
    }


    /**
     * Bouquet-ticket picker. It matches the ticket picker except for its title, its preference key
     * lastBouquetTicket and its default choice.
     */
    public static AlertDialog dialogWithSelectBouquetTicket(Context context, OnClickSimpleEntityListener listener) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_select_ana_layout, null, false);

        TextView textLabel = view.findViewById(R.id.label);
        textLabel.setText(null);

        VanEntity vanEntity = new VanDao().getEntityByIdVan("ЦН");
        if (vanEntity != null)
            textLabel.setText(vanEntity.name);

        SearchableSpinner spinner = view.findViewById(R.id.spinner);
        spinner.setTitle(context.getString(R.string.ticket));
        spinner.setHintText(context.getString(R.string.hint_select_ticket));
        spinner.setPositiveButtonText(context.getString(R.string.cancel));
        spinner.setSearchable(false);

        SimpleArrayList list = new AnaDao().getSimpleListByVan("ЦН", "naim");
        if (list != null) {
            SimpleListAdapter adapter = new SimpleListAdapter(context, android.R.layout.simple_list_item_1, list);
            spinner.setAdapter(adapter);

            Integer position = null;
            // With no stored choice it falls back to the printer's default bouquet ticket from
            // Preferences. Only when both are blank is the first item selected.
            String lastBouquetTicket = Preferences.getString("lastBouquetTicket", Preferences.printer.detaultTicketBouquet);
            if (!StringUtils.isBlank(lastBouquetTicket))
                position = adapter.getPosition(lastBouquetTicket);

            spinner.setSelection(position == null ? 0 : position);
        }

        AlertDialog.Builder builder = dialog(context, context.getString(R.string.select_bouquet_ticket), null, null, R.string.ok, R.string.cancel, null);
        builder.setView(view);

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dialogInterface -> {
            AlertDialog alert = (AlertDialog) dialogInterface;
            Button button = alert.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setOnClickListener(v -> {

                SimpleEntity simpleEntity = (SimpleEntity) spinner.getSelectedItem();
                if (simpleEntity == null || TextUtils.isEmpty(simpleEntity.key)) {
                    alert(context, R.string.alert_no_ticket);
                    return;
                }

                alert.cancel();
                listener.onClick(alert, simpleEntity);

                // Stores the confirmed key under its own preference key, so the bouquet choice and
                // the price-ticket choice are remembered separately.
                Preferences.setString("lastBouquetTicket", simpleEntity.key);
            });
        });

        dialog.setIcon(R.drawable.ic_action_print);
        dialog.show();

        return dialog;
    }

    /**
     * Receives the selected entry. Its key is the ana code that identifies the ticket.
     */
    public interface OnClickSimpleEntityListener {
        void onClick(DialogInterface dialog, SimpleEntity simpleEntity);
    }

    /**
     * Price-ticket print dialog. It shows the goods name and price, a ticket spinner and a
     * quantity field, and on Print hands the ticket key and the count to onClickPrint.
     */
    public static AlertDialog dialogWithPrintTicket(Context context, GoodsEntity goods, int countPrint, OnClickPrint onClickPrint) {

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_print, null, false);

        TextView textName = view.findViewById(R.id.name);
        textName.setText(goods.name);

        TextView textPrice = view.findViewById(R.id.price);
        textPrice.setText(NumberExtentionsKt.formatCurrency(goods.price));

        final AppCompatSpinner spinnerTicket = view.findViewById(R.id.spinnerTicket);
        final EditText textQuantity = view.findViewById(R.id.quantity);
        // Prefilled with the requested count, for example 1 for a single label. The field is fully
        // selected after show so that typing replaces it.
        textQuantity.setText(String.valueOf(countPrint));

        SimpleArrayList list = new AnaDao().getSimpleListByVan("ЦН", "naim");

        // Final so the anonymous selection listener can capture it. It is assigned only inside the
        // non-null branch, which is the only place that listener is installed.
        final SimpleListAdapter finalTicketAdapter;
        if (list != null) {
            finalTicketAdapter = new SimpleListAdapter(context, android.R.layout.simple_list_item_1, list);
            spinnerTicket.setAdapter(finalTicketAdapter);

            Integer position = null;
            String lastKeyTicket = Preferences.getString("lastPrintTicket", null);
            if (!StringUtils.isBlank(lastKeyTicket))
                position = finalTicketAdapter.getPosition(lastKeyTicket);

            // Unlike the pickers above, a missing stored key forces no selection here, so the
            // spinner keeps its default first item.
            if (position != null)
                spinnerTicket.setSelection(position);

            // Saves the ticket on every selection change, not only on Print, so a ticket chosen
            // and then cancelled is still remembered as the last used.
            spinnerTicket.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Reads the spinner's current position instead of the callback argument and
                    // skips INVALID_POSITION, so no key is written when nothing is selected.
                    int position0 = spinnerTicket.getSelectedItemPosition();
                    if (position0 == AdapterView.INVALID_POSITION)
                        return;

                    Preferences.setString("lastPrintTicket", ((SimpleEntity)finalTicketAdapter.getItem(position0)).key);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        // Print and Cancel buttons. The Print handler is replaced after show so that failed checks
        // keep the dialog open.
        AlertDialog.Builder builder = dialog(context, "Печать ценника", null, null, R.string.print, R.string.cancel, null);
        builder.setView(view);

        AlertDialog dialog = builder.create();

        // With the on-screen keyboard enabled, the window resizes so the quantity field and
        // buttons stay visible above the keyboard.
        if (Preferences.general.showSoftKeyboard)
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        dialog.setOnShowListener(dialogInterface -> {
            AlertDialog alert = (AlertDialog) dialogInterface;
            Button button = alert.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setOnClickListener(v -> {
                String countString = textQuantity.getText().toString();
                // An empty field counts as 0 and is rejected below. For example, "" gives 0 and an
                // alert, while "3" prints three labels.
                int countInt = Integer.parseInt(TextUtils.isEmpty(countString) ? "0" : countString);

                // A zero count keeps the dialog open, refocuses the quantity field and selects its
                // text for quick retyping.
                if (countInt == 0) {
                    alert(context, "Не введено количество!");
                    textQuantity.requestFocus();
                    textQuantity.selectAll();
                    return;
                }

                // A null selection happens when the ticket list could not be loaded and no adapter
                // was set.
                SimpleEntity ticket = (SimpleEntity) spinnerTicket.getSelectedItem();
                if (ticket == null) {
                    alert(context, "Не выбран ценник!");
                    return;
                }

                // The chosen ana entry must carry a non-empty ticket template. Otherwise printing
                // is refused with a label-template alert and the dialog stays open.
                if (TextUtils.isEmpty(new AnaDao().getEntityByAna(ticket.key).ticket)) {
                    alert(context, context.getString(R.string.label_template_not_set));
                    return;
                }

                // Closes first, then hands the listener the show-time dialog interface, the ticket
                // key and the validated count.
                alert.cancel();
                if (onClickPrint != null)
                    onClickPrint.onClick(dialogInterface, ticket.key, countInt);
            });
        });

        dialog.show();

        // The buttons exist only after show, which is why this resizing follows show.
        Button buttonPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button buttonNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        // Both buttons receive the same LayoutParams object with weight 10, so they share the row
        // in equal widths. The cast assumes the button bar is a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) buttonPositive.getLayoutParams();
        params.weight = 10;

        buttonPositive.setLayoutParams(params);
        buttonNegative.setLayoutParams(params);

        textQuantity.selectAll();

        if (Preferences.general.showSoftKeyboard)
            KeyboardUtils.initFocusAndShowKeyboard(textQuantity, context.getApplicationContext());

        return dialog;
    }

    public interface OnClickPrint {
        void onClick(DialogInterface dialog, String ticket, int countPrint);
    }

    //endregion

    //region HTML DIALOG

    public static AlertDialog dialogWithOrderScan(Context context, OnClickWithTextListener listener) {
        // A search field on dialog_order_search with OK/Cancel. The listener gets the entered or
        // scanned order text unchecked.
        AlertDialog dialog = dialogWithInputText(context, R.string.search, null, null, R.layout.dialog_order_search, null, null, android.R.string.ok, R.string.cancel, listener);
        dialog.show();

        return dialog;
    }

    /**
     * Goods card. It renders the goods record as HTML in a WebView. An unknown idGoods leaves the
     * WebView blank, and the dialog still opens with only OK.
     */
    public static AlertDialog dialogWithGoodsInfo(Context context, long idGoods) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_webview, null, false);

        WebView webView = view.findViewById(R.id.webView);

        GoodsDao goodsDao = new GoodsDao();
        GoodsEntity entity = goodsDao.getEntityById(idGoods);

        if (entity != null) {

            HtmlBuilder htmlBuilder = new HtmlBuilder();
            // The name is upper-cased and shown large, bold and in the accent colour as a heading,
            // so a null name would throw here.
            htmlBuilder.add(new HtmlBuilder(entity.name.toUpperCase()).big().color("#303F9F").bold().newLine());

            htmlBuilder.add(new HtmlBuilder("Штрихкод: ").color("#6D6E71"))
                    .add(entity.barcode)
                    .newLine();

            htmlBuilder.add(new HtmlBuilder("GTIN: ").color("#6D6E71"))
                    .add(entity.GTIN)
                    .newLine();

            // Boolean goods attributes are each drawn as a 16×16 check or uncheck image followed
            // by the attribute label.
            htmlBuilder.img(entity.weight ? "png/check.png" : "png/uncheck.png", 16, 16)
                    .add(new HtmlBuilder("Весовой товар"))
                    .newLine();

            htmlBuilder.img(entity.split ? "png/check.png" : "png/uncheck.png", 16, 16)
                    .add(new HtmlBuilder("Дробный товар"))
                    .newLine();

            // Unit and capacity lines appear only when present. Capacity must be above zero and is
            // trimmed to one decimal, for example 0.50 becomes 0.5.
            if (!TextUtils.isEmpty(entity.unit)) {
                htmlBuilder.add(new HtmlBuilder("Ед.изм.: ").color("#6D6E71"))
                        .add(entity.unit)
                        .newLine();
            }

            if (entity.capacity > 0) {
                htmlBuilder.add(new HtmlBuilder("Емкость: ").color("#6D6E71"))
                        .add(NumberExtentionsKt.formatTrim(entity.capacity, 1))
                        .newLine();
            }

            htmlBuilder.add(new HtmlBuilder("Цена: ").color("#6D6E71"))
                    .add(NumberExtentionsKt.formatCurrency(entity.price))
                    .newLine();

            htmlBuilder.add(new HtmlBuilder("Остаток: ").color("#6D6E71"))
                    .add(NumberExtentionsKt.formatQuantity(entity.quant))
                    .newLine();

            htmlBuilder.add(new HtmlBuilder("Изображение: ").color("#6D6E71"))
                    .add(entity.image)
                    .newLine();

            // Each colour value is printed in its own colour, so the stored string must be
            // something HtmlBuilder.color accepts, for example "#FF0000" printed in red.
            htmlBuilder.add(new HtmlBuilder("Цвет текста: " ).color("#6D6E71"))
                    .add(new HtmlBuilder(entity.foregroundColor).color(entity.foregroundColor))
                    .newLine();

            htmlBuilder.add(new HtmlBuilder("Цвет фона: ").color("#6D6E71"))
                    .add(new HtmlBuilder(entity.backgroundColor).color(entity.backgroundColor))
                    .newLine();

            htmlBuilder.add(new HtmlBuilder("Страна: ").color("#6D6E71"))
                    .add(entity.country)
                    .newLine();

            // A category id with no matching record prints an empty category instead of failing.
            CategoryDao categoryDao = new CategoryDao();
            CategoryEntity simpleCategory = categoryDao.getEntityByIdCategory(entity.idCategory);

            String category = simpleCategory != null ? simpleCategory.getName() : "";

            // Here the category text is added inside the grey label builder, so it takes the label
            // colour, unlike the other values.
            htmlBuilder.add(new HtmlBuilder("Категория: ").color("#6D6E71")
                    .add(category))
                    .newLine();

            htmlBuilder.add(new HtmlBuilder("Процент доверительной приемки: ").color("#6D6E71"))
                    .add(NumberExtentionsKt.formatTrim(entity.trustAcceptPercent, 2))
                    .newLine();

            // The label is always printed. The not-null fields follow joined with <br>, one per
            // line, only when there are any.
            List<String> moreInfo = entity.getNotNullFields();
            htmlBuilder.add(new HtmlBuilder("Доп. информация: ").color("#6D6E71"))
                    .newLine();

            if (moreInfo != null && !moreInfo.isEmpty()) {
                String text = TextUtils.join("<br>", moreInfo);
                htmlBuilder.add(text)
                        .newLine();
            }
            htmlBuilder.add(new HtmlBuilder("Флаги: ").color("#6D6E71"))
                    .newLine();

            // Each goods flag bit is shown as a check image with its localized name, in a fixed
            // order ending with the tracking flag.
            htmlBuilder.img(entity.flag.isDate1Required() ? "png/check.png" : "png/uncheck.png", 16, 16)
                    .add(new HtmlBuilder(context.getString(R.string.FLG_GOODS_DATE1_REQUIRED)))
                    .newLine();

            htmlBuilder.img(entity.flag.isDate2Required() ? "png/check.png" : "png/uncheck.png", 16, 16)
                    .add(new HtmlBuilder(context.getString(R.string.FLG_GOODS_DATE2_REQUIRED)))
                    .newLine();

            htmlBuilder.img(entity.flag.isField1Required() ? "png/check.png" : "png/uncheck.png", 16, 16)
                    .add(new HtmlBuilder(context.getString(R.string.FLG_GOODS_FIELD1_REQUIRED)))
                    .newLine();

            htmlBuilder.img(entity.flag.isField2Required() ? "png/check.png" : "png/uncheck.png", 16, 16)
                    .add(new HtmlBuilder(context.getString(R.string.FLG_GOODS_FIELD2_REQUIRED)))
                    .newLine();

            htmlBuilder.img(entity.flag.isField3Required() ? "png/check.png" : "png/uncheck.png", 16, 16)
                    .add(new HtmlBuilder(context.getString(R.string.FLG_GOODS_FIELD3_REQUIRED)))
                    .newLine();

            htmlBuilder.img(entity.flag.isInternetStore() ? "png/check.png" : "png/uncheck.png", 16, 16)
                    .add(new HtmlBuilder(context.getString(R.string.FLG_GOODS_INTERNET_STORE)))
                    .newLine();

            htmlBuilder.img(entity.flag.isMarked() ? "png/check.png" : "png/uncheck.png", 16, 16)
                    .add(new HtmlBuilder(context.getString(R.string.FLG_GOODS_MARKING)))
                    .newLine();

            htmlBuilder.img(entity.flag.isAlco() ? "png/check.png" : "png/uncheck.png", 16, 16)
                    .add(new HtmlBuilder(context.getString(R.string.FLG_GOODS_ALCOHOL)))
                    .newLine();

            htmlBuilder.img(entity.flag.isPromotion() ? "png/check.png" : "png/uncheck.png", 16, 16)
                    .add(new HtmlBuilder(context.getString(R.string.FLG_GOODS_PROMOTION_ITEM)))
                    .newLine();

            htmlBuilder.img(entity.flag.isReturnable() ? "png/check.png" : "png/uncheck.png", 16, 16)
                    .add(new HtmlBuilder(context.getString(R.string.FLG_GOODS_RETURNABLE)))
                    .newLine();

            htmlBuilder.img(entity.flag.isTracking() ? "png/check.png" : "png/uncheck.png", 16, 16)
                    .add(new HtmlBuilder(context.getString(R.string.FLG_GOODS_IS_TRACKING)))
                    .newLine();

            // An extra line break separates the flags from the ticket-data section.
            htmlBuilder.newLine();

            htmlBuilder.add(new HtmlBuilder("Данные ценника: ").color("#6D6E71"))
                    .newLine();

            // The stored ticket data is appended as raw HTML when present, so any markup it
            // contains is rendered.
            if (!TextUtils.isEmpty(entity.ticket_data)) {
                htmlBuilder.add(entity.ticket_data)
                        .newLine();
            }

            // Called last, after all content has been added to the builder.
            htmlBuilder.small();

            // A null base URL with UTF-8 declared as the encoding, so the Cyrillic labels and
            // values render correctly.
            webView.loadDataWithBaseURL(null, htmlBuilder.toString(), "text/html", "UTF-8", null);
        }

        // No title and only OK. Because dialog makes it non-cancelable, OK is the only way to
        // close the card.
        AlertDialog.Builder builder = dialog(context, null, null, null, R.string.ok, null, null);

        builder.setView(view);

        AlertDialog dialog = builder.create();
        dialog.show();

        return dialog;
    }

    /**
     * Shows caller-supplied HTML as is, for example a prepared report, with only an OK button.
     */
    public static AlertDialog dialogWithHtmlInfo(Context context, String htmlInfo) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_webview, null, false);

        WebView webView = view.findViewById(R.id.webView);

        webView.loadDataWithBaseURL(null, htmlInfo, "text/html", "UTF-8", null);

        AlertDialog.Builder builder = dialog(context, null, null, null, R.string.ok, null, null, null);
        builder.setView(view);

        AlertDialog dialog = builder.create();
        dialog.show();

        return dialog;
    }

    /**
     * Batch history for one goods item. Batches are fetched by its barcode, newest first, through
     * the "date DESC" order argument.
     */
    public static AlertDialog dialogWithBatchList(Context context, long idGoods) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_webview, null, false);

        WebView webView = view.findViewById(R.id.webView);

        GoodsDao goodsDao = new GoodsDao();

        GoodsEntity goods = goodsDao.getEntityById(idGoods);

        List<BatchEntity> batchList = null;
        if (goods != null)
            batchList = new BatchDao().getListByBarcode(goods.barcode, "date DESC");

        HtmlBuilder htmlBuilder = new HtmlBuilder();

        // An unknown goods id leaves batchList null, which falls through to the centred no-batches
        // message, as an empty result does.
        if (batchList != null && !batchList.isEmpty()) {

            // The goods name heading is followed by one block per batch (date, number, price and
            // optional supplier), each closed by a horizontal rule.
            htmlBuilder.add(new HtmlBuilder(goods.name.toUpperCase()).big().color("#303F9F").bold().newLine().hr());

            for (BatchEntity batch : batchList) {
                htmlBuilder.add(new HtmlBuilder("Дата: ").color("#6D6E71"))
                        .add(new HtmlBuilder(DateExtentions.toString(batch.date, DateExtentions.FORMAT_DD_MM_YYYY)).large().italic())
                        .newLine();

                htmlBuilder.add(new HtmlBuilder("Партия: ").color("#6D6E71"))
                        .add(new HtmlBuilder(batch.number).large().italic())
                        .newLine();

                // The batch price is converted with doubleValue before currency formatting.
                htmlBuilder.add(new HtmlBuilder("Цена: ").color("#6D6E71"))
                        .add(new HtmlBuilder(NumberExtentionsKt.formatCurrency(batch.price.doubleValue())).large().italic())
                        .newLine();

                // The supplier name is printed only when the batch has a supplier. It carries no
                // label or line break, and the rule that follows separates it.
                AnaEntity supplier = batch.supplier;
                if (supplier != null)
                    htmlBuilder.add(new HtmlBuilder(supplier.name));

                htmlBuilder.hr();
            }
        }
        else {
            htmlBuilder.newLine();
            htmlBuilder.add(new HtmlBuilder("Нет партий!").center());
        }

        htmlBuilder.small();

        webView.loadDataWithBaseURL(null, htmlBuilder.toString(), "text/html", "UTF-8", null);

        AlertDialog.Builder builder = dialog(context, null, null, null, R.string.ok, null, null);
        builder.setView(view);

        AlertDialog dialog = builder.create();
        dialog.show();

        return dialog;
    }

    /**
     * Shows a WebView page with only an OK button. The page comes from an HtmlBuilder on which
     * only center is called.
     */
    public static AlertDialog dialogWithLoadUnitInfo(Context context, UnitLoadEntity unit) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_webview, null, false);

        WebView webView = view.findViewById(R.id.webView);

        HtmlBuilder htmlBuilder = new HtmlBuilder();

        htmlBuilder.center();

        // Uses toStringWithDefaultFontFamily, while the other panels in this class use toString.
        webView.loadDataWithBaseURL(null, htmlBuilder.toStringWithDefaultFontFamily(), "text/html", "UTF-8", null);

        AlertDialog.Builder builder = dialog(context, null, null, null, R.string.ok, null, null);
        builder.setView(view);

        AlertDialog dialog = builder.create();
        dialog.show();

        return dialog;
    }

    /**
     * Data-download prompt. It offers a batch-loading switch and, for users with several
     * warehouses, a warehouse spinner, and reports both on OK.
     */
    public static AlertDialog dialogWithDataLoad(Context context, OnClickLoadDataListener listener) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_load_data_layout, null, false);

        SwitchCompat loadBatches = view.findViewById(R.id.switchBatch);
        // The switch starts from the saved online.loadBatches preference.
        loadBatches.setChecked(Preferences.online.loadBatches);

        View layoutStock = view.findViewById(R.id.layoutStock);
        // The warehouse row is hidden by default and shown only when the condition below holds.
        // Its visibility later decides whether a warehouse is required.
        layoutStock.setVisibility(View.GONE);

        SearchableSpinner spinner = view.findViewById(R.id.spinnerStock);
        spinner.setTitle(context.getString(R.string.hint_select_warehouse));
        spinner.setPositiveButtonText(context.getString(R.string.cancel));
        spinner.setSearchable(false);

        LoggedUser loggedUser = Preferences.online.loggedUser;
        // The spinner appears only if stock requests are on, a user is logged in and that user has
        // more than one stock. With a single stock the callback receives null.
        if (Preferences.online.requestStock && loggedUser != null && loggedUser.stocks.size() > 1) {

            layoutStock.setVisibility(View.VISIBLE);

            SimpleListAdapter adapter = new SimpleListAdapter(context, android.R.layout.simple_list_item_1, loggedUser.stocks);
            spinner.setAdapter(adapter);

            Integer stockPosition = null;
            // Preselects the user's current stock when its key is set. Otherwise, or when
            // getPosition yields null, the first entry is selected.
            if (!TextUtils.isEmpty(loggedUser.stock.key))
                stockPosition = adapter.getPosition(loggedUser.stock.key);

            spinner.setSelection(stockPosition == null ? 0 : stockPosition);
        }

        // OK and No buttons. The OK handler is replaced after show to enforce the warehouse
        // choice.
        AlertDialog.Builder builder = dialog(context, context.getString(R.string.download_data), null, null, R.string.ok, R.string.no, null);
        loadBatches.setVisibility(View.GONE);
        // The switch is visible only when online mode is enabled and the first bit of online.bits
        // is set. A hidden switch still reports its preference-based checked state.
        if (Preferences.online.enable && Preferences.online.bits != null && Preferences.online.bits.get(0)) {
            loadBatches.setVisibility(View.VISIBLE);
        }

        builder.setView(view);

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dialogInterface -> {
            AlertDialog alertDialog = (AlertDialog) dialogInterface;
            Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setOnClickListener(v -> {

                SimpleEntity stock = null;

                // A warehouse is demanded only when its row is visible. Otherwise stock stays null
                // and OK proceeds at once.
                if (layoutStock.getVisibility() == View.VISIBLE) {
                    SimpleEntity simpleEntity = (SimpleEntity) spinner.getSelectedItem();
                    if (simpleEntity == null || TextUtils.isEmpty(simpleEntity.key)) {
                        alert(context, R.string.alert_no_stock);
                        return;
                    }
                    stock = simpleEntity;
                }

                alertDialog.cancel();
                // The listener gets the switch state even when the switch is hidden, together with
                // the chosen warehouse or null.
                listener.onClick(alertDialog,  loadBatches.isChecked(), stock);
            });
        });

        dialog.setIcon(R.drawable.ic_alert_warning);
        dialog.show();

        return dialog;
    }

    /**
     * Deletion needs a completed slide gesture, not a tap. Cancel only closes the dialog.
     */
    public static AlertDialog dialogDeleteDocument(Context context, OnSlideListener listener) {
        AlertDialog dialog = dialogWithSlide(context, R.string.delete_document, R.string.slide_to_confirm, R.string.delete, R.string.cancel, listener);
        dialog.show();

        return dialog;
    }

    /**
     * Slide-to-confirm dialog with a title, an HTML message and a SlideToActView labelled from
     * slideText. It is returned unshown.
     */
    private static AlertDialog dialogWithSlide(Context context, Integer title, Integer message, Integer slideText, int negative, OnSlideListener listener) {
        AlertDialog.Builder builder = builder(context, title, null);

        if (message != null)
            builder.setMessage(HtmlCompat.fromHtml(context.getString(message), HtmlCompat.FROM_HTML_MODE_LEGACY));

        builder.setCancelable(false);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_slide, null, false);
        SlideToActView slide = view.findViewById(R.id.slide);
        slide.setText(context.getString(slideText));

        builder.setView(view);

        // The negative button dismisses explicitly. There is no positive button, so the slide is
        // the only way to confirm.
        builder.setNegativeButton(negative, (dialog, which) -> dialog.dismiss());

        AlertDialog dialog = builder.create();

        // When the slide completes, the listener runs first and the dialog is dismissed
        // afterwards.
        slide.setOnSlideCompleteListener(view1 -> {
            if (listener != null) {
                listener.onSlide();
                dialog.dismiss();
            }
        });

        return dialog;
    }
    
    /**
     * Called once the slide gesture completes.
     */
    public interface OnSlideListener {
        void onSlide();
    }

    /**
     * Receives the batch switch state and the selected warehouse, which is null when no warehouse
     * was asked for.
     */
    public interface OnClickLoadDataListener {
        void onClick(DialogInterface dialog, boolean loadBatches, SimpleEntity stock);
    }

    //endregion

    //region LOGIN DIALOG

    public static AlertDialog dialogWithLogin(Context context, String login, String password, OnClickLoginListener listener) {
        // Login dialog. It inflates the authorization layout with login and password fields and
        // returns both once both are non-empty.
        View view = LayoutInflater.from(context).inflate(R.layout.authorization, null, false);
        AppCompatEditText textLogin = view.findViewById(R.id.login);
        AppCompatEditText textPass = view.findViewById(R.id.pass);

        AlertDialog.Builder builder = dialog(context, context.getString(R.string.authorization), null, null, R.string.ok, R.string.cancel, null);
        builder.setView(view);

        AlertDialog dialog = builder.create();

        final View focusedView;
        // When a login is prefilled, the stored password, if any, is prefilled too and focus goes
        // to the password field. Otherwise focus starts on the login field.
        if (!TextUtils.isEmpty(login)) {
            textLogin.setText(login);
            if (!TextUtils.isEmpty(password))
                textPass.setText(password);
            focusedView = textPass;
        }
        else
            focusedView = textLogin;

        focusedView.requestFocus();

        // The keyboard is requested for the focused field before show, and only when the
        // preference allows it.
        if (Preferences.general.showSoftKeyboard)
            KeyboardUtils.initFocusAndShowKeyboard(focusedView, context);

        dialog.setOnShowListener(dialogInterface -> {
            AlertDialog alert = (AlertDialog) dialogInterface;
            Button button = alert.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setOnClickListener(v -> {
                String loginNew = textLogin.getText().toString();
                String passNew = textPass.getText().toString();

                // The login is checked before the password. Each empty field refocuses itself and
                // shows an alert while the login dialog stays open. Spaces are not trimmed, so " "
                // counts as entered.
                if (loginNew.isEmpty()) {
                    textLogin.requestFocus();
                    alert(context, R.string.alert_no_login);
                    return;
                }

                if (passNew.isEmpty()) {
                    textPass.requestFocus();
                    alert(context, R.string.alert_no_pass);
                    return;
                }

                // Dismisses before the listener runs, so the listener may open further dialogs,
                // such as a progress or error dialog, without this one underneath.
                dialogInterface.dismiss();
                listener.onClick(alert,  loginNew, passNew);
            });
        });

        dialog.show();

        return dialog;
    }

    /**
     * Receives the login and password exactly as typed.
     */
    public interface OnClickLoginListener {
        void onClick(DialogInterface dialog, String login, String password);
    }

    //endregion

    //region OTHER DIALOGS

    public static AlertDialog dialogWithGoodsSearchFields(Context context, OnGoodsSearchFieldsListener listener) {
        // Lets the user choose which goods columns a search looks in, as an untitled multi-choice
        // list with OK/Cancel.
        AlertDialog.Builder builder = dialog(context, null, null, null, R.string.ok, R.string.cancel, null, null);
        String[] columnsName = new String[]{
                context.getString(R.string.barcode),
                context.getString(R.string.name),
                context.getString(R.string.field1),
                context.getString(R.string.field2),
                context.getString(R.string.field3),
                context.getString(R.string.field4),
                context.getString(R.string.field5)
        };

        // Column names are index-aligned with the visible labels and the checked flags, for
        // example index 1 is label name and column naim. All three arrays hold seven entries.
        String[] columns = new String[]{"barcode", "naim", "fld1", "fld2", "fld3", "fld4", "fld5"};
        boolean[] checked = new boolean[]{false, false, false, false, false, false, false};

        // The preference holds space-separated column names, defaulting to "barcode naim".
        // Matching ignores case, and unknown names are skipped.
        String preference = Preferences.getString("GoodsSearchFields", "barcode naim");

        String[] searchFields = TextUtils.split(preference, " ");
        for (int i = 0; i < columns.length; i++) {
            for (String searchField : searchFields) {
                if (searchField.equalsIgnoreCase(columns[i]))
                    checked[i] = true;
            }
        }

        // Toggles update the shared checked array in place, and the OK handler reads the final
        // state from it.
        builder.setMultiChoiceItems(columnsName, checked, (dialog, which, isChecked) -> {
            checked[which] = isChecked;
        });

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dialogInterface -> {
            AlertDialog alert = (AlertDialog) dialogInterface;
            Button button = alert.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setOnClickListener(v -> {
                List<String> fields = new ArrayList<>();

                for (int i = 0; i < checked.length; i++) {
                    if (checked[i])
                        fields.add(columns[i]);
                }

                // The result follows column order, not click order. For example, ticking fld2 and
                // then barcode yields "barcode fld2".
                String string = TextUtils.join(" ", fields);
                // Nothing checked gives an empty string, which is refused with an alert while the
                // dialog stays open.
                if (string.isEmpty()) {
                    alert(context, R.string.alert_empty_goods_search_fields);
                    return;
                }

                dialogInterface.cancel();
                if (listener != null)
                    listener.onGoodsSearchFields(dialogInterface, string);
            });
        });

        dialog.show();
        return dialog;
    }

    public interface OnGoodsSearchFieldsListener {
        void onGoodsSearchFields(DialogInterface dialog, String columns);
    }

    /**
     * Single-choice list with only a Cancel button. Keys are shown beside the names, and tapping
     * an entry closes the dialog and reports it.
     */
    public static AlertDialog dialogWithList(Context context, Integer title, SimpleArrayList list, OnClickSimpleItem onClickSimpleItem) {
        AlertDialog.Builder builder = dialog(context, context.getString(title), null, null, null, R.string.cancel, null);

        SimpleListAdapter adapter = null;

        if (list != null) {
            adapter = new SimpleListAdapter(context, android.R.layout.simple_list_item_1, list);
            adapter.setKeyVisibility(true);
        }

        // -1 means no entry is preselected. Single-choice taps do not close the dialog by
        // themselves, which is why the handler cancels it.
        builder.setSingleChoiceItems(adapter, -1, (dialog, which) -> {
            SimpleEntity simpleEntity = list.get(which);
            dialog.cancel();

            if (onClickSimpleItem != null)
                onClickSimpleItem.onClick(dialog, simpleEntity);
        });

        AlertDialog dialog = builder.create();
        dialog.show();

        return dialog;
    }

    /**
     * Lists the ana entries of the given van, titled with the van name when that van exists.
     */
    public static AlertDialog dialogWithAnaList(Context context, String idVan, OnClickSimpleItem onClickSimpleItem) {
        AlertDialog.Builder builder = dialog(context, null, null, null, R.string.cancel, null, null);

        // Replaces the positive button set by dialog with a listener-free Cancel, so that button
        // only closes the dialog.
        builder.setPositiveButton(R.string.cancel, null);

        VanEntity vanEntity = new VanDao().getEntityByIdVan(idVan);
        if (vanEntity != null)
            builder.setTitle(vanEntity.name);

        SimpleArrayList list = new AnaDao().getSimpleListByVan(idVan, "naim");

        SimpleListAdapter adapter = null;
        if (list != null)
            adapter = new SimpleListAdapter(context, android.R.layout.simple_list_item_1, list);

        // Picking an entry closes the list and passes the chosen entry on. Its key is the ana
        // code.
        builder.setSingleChoiceItems(adapter, -1, (dialog, which) -> {
            SimpleEntity simpleEntity = list.get(which);
            dialog.cancel();

            if (onClickSimpleItem != null)
                onClickSimpleItem.onClick(dialog, simpleEntity);
        });

        AlertDialog dialog = builder.create();
        dialog.show();

        return dialog;
    }

    /**
     * Receives the tapped list entry.
     */
    public interface OnClickSimpleItem {
        void onClick(DialogInterface dialog, SimpleEntity simpleEntity);
    }

    /**
     * Team-work document list. It parses a JSON array into DocumentEntity objects and shows them
     * for selection. Any parse error yields an error dialog instead.
     */
    public static AlertDialog dialogWithTeamWorkDocuments(Context context, String json, OnClickObjectListener onClickObjectListener) {
        AlertDialog.Builder builderDocuments = DialogExtentions.dialog(context, context.getString(R.string.document_list), null, null, R.string.cancel,  null, null);

        List<DocumentEntity> listDocuments = new ArrayList<>();
        try {

            JSONArray jsonArray = new JSONArray(json);

            // Each object must carry loginUser, nameUser, id, date, number, numberOrders, vop and
            // comment. A missing key makes getString throw, which abandons the whole list.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                DocumentEntity documentEntity = new DocumentEntity();
                documentEntity.teamWorkUser = new DocumentEntity.TeamWorkUser();

                documentEntity.teamWorkUser.login = jsonObject.getString("loginUser");
                documentEntity.teamWorkUser.name = jsonObject.getString("nameUser");
                // teamWork = 1 marks every parsed document as a team-work document. Its uuid comes
                // from the server's id field.
                documentEntity.teamWork = 1;
                documentEntity.uuid = jsonObject.getString("id");
                // Dates must match "dd.MM.yy HH:mm:ss", a two-digit year followed by the time with
                // seconds.
                documentEntity.date = DateExtentions.parseDate(jsonObject.getString("date"), "dd.MM.yy HH:mm:ss");
                documentEntity.number = jsonObject.getString("number");

                // n runs from 1 to 2, so only the keys "ana1" and "ana2" are read, into ana[1] and
                // ana[2]. An absent key leaves that slot as the entity created it.
                for (int n = 1; n < 3; n++) {
                    String key = String.format("ana%d", n);
                    if (jsonObject.has(key)) {
                        String ana = jsonObject.getString(key);
                        AnaEntity anaEntity = new AnaDao().getEntityByAna(ana);
                        documentEntity.ana[n] = anaEntity;
                    }
                }

                documentEntity.numberOrders = jsonObject.getString("numberOrders");
                documentEntity.idVop = jsonObject.getString("vop");
                // The operation entity is resolved now and may be null. The click handler checks
                // the code again before accepting a document.
                documentEntity.vop = new VopDao().getEntityByVop(documentEntity.idVop);
                documentEntity.comment = jsonObject.getString("comment");

                listDocuments.add(documentEntity);
            }

        } catch (JSONException e) {
            // Shows the JSONException message under the alert title and returns that error dialog
            // in place of the list.
            return error(context, R.string.alert, e.getMessage());
        }

        // An empty list shows a message instead of the list.
        if (listDocuments.isEmpty())
            builderDocuments.setMessage(R.string.no_team_documents);
        else {
            // Each tap re-checks the operation code in VopDao. An unknown code shows a warning
            // naming it, and the list stays open for another choice.
            builderDocuments.setSingleChoiceItems(new TeamWorkDocumentsAdapter(context, listDocuments), -1, (dialog, which) -> {

                DocumentEntity documentEntity = listDocuments.get(which);

                VopDao vopDao = new VopDao();
                if (vopDao.getEntityByVop(documentEntity.idVop) == null) {
                    // ошибка - нет такого кода операции
                    DialogExtentions.alert(context, R.string.warning, String.format(context.getString(R.string.alert_operation_not_found), documentEntity.idVop), null);
                    return;
                }

                // A valid choice closes the list and passes the DocumentEntity as a plain Object,
                // which the listener must cast.
                dialog.cancel();
                if (onClickObjectListener != null)
                    onClickObjectListener.onClick(dialog, documentEntity);
            });
        }

        AlertDialog dialog = builderDocuments.create();
        dialog.show();

        return dialog;
    }

    /**
     * Generic pick callback. The object's runtime type depends on the dialog that calls it.
     */
    public interface OnClickObjectListener {
        void onClick(DialogInterface dialog, Object object);
    }

    /**
     * Shows an image loaded by Malevich from path, with the path text underneath and only OK.
     */
    public static AlertDialog dialogWithImage(Context context, String path) {
        AlertDialog.Builder builder = dialog(context, null, null, null, R.string.ok, null, null, null);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_image_layout, null, false);

        ImageView image = view.findViewById(R.id.image);

        // Clips the image to its view outline, so rounded corners from the background shape also
        // apply to the picture.
        image.setClipToOutline(true);
        Malevich.loadImage(image, path);

        TextView textImageUri = view.findViewById(R.id.textImageUri);
        textImageUri.setText(path);

        builder.setView(view);

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        return alertDialog;
    }

    /**
     * Image preview for a comment photo. The positive button is labelled Cancel and the negative
     * one Delete, and only Delete reaches the listener.
     */
    public static AlertDialog dialogWithImageComment(Context context, String fileName, OnClickListener listener) {
        AlertDialog.Builder builder = dialog(context, null, null, null, R.string.cancel, R.string.delete, null, null);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_image_layout, null, false);

        PhotoView photoView = view.findViewById(R.id.photoView);
        photoView.setClipToOutline(true);
        // Cleared first, so an empty or missing file shows no picture instead of leftover content.
        photoView.setImageURI(null);

        if (!TextUtils.isEmpty(fileName)) {
            // The path is built by plain string concatenation of the images directory and
            // fileName. The view becomes visible only when that file exists.
            File file = new File(Dirs.getInstance().images + fileName);
            if (file.exists()) {
                photoView.setVisibility(View.VISIBLE);
                // Picasso loading is posted to the main looper, so it starts on the UI thread
                // after the current work completes.
                new Handler(Looper.getMainLooper()).post(() -> Picasso.with(photoView.getContext()).load(file).into(photoView));
            }
        }

        builder.setView(view);

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();

        Button buttonPositive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button buttonNegative = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        // Delete gets an icon and a handler that cancels the dialog, then calls the listener,
        // which is where the caller removes the file.
        buttonNegative.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_delete_accent, 0, 0, 0);
        buttonNegative.setOnClickListener(v -> {
            alertDialog.cancel();
            if (listener != null)
                listener.onClick(alertDialog);
        });

        // Shared LayoutParams with weight 10 give both buttons equal widths, as in the print
        // dialog.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) buttonPositive.getLayoutParams();
        params.weight = 10;

        buttonPositive.setLayoutParams(params);
        buttonNegative.setLayoutParams(params);

        return alertDialog;
    }

    /**
     * Scan prompt with a rotating icon and a message. When input is true, it also offers a field
     * for typing a code by hand.
     */
    public static AlertDialog dialogWithScanInvitation(Context context, String text, boolean input) {
        AlertDialog.Builder builder = dialog(context, null, null, null, R.string.ok, null, null, null);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_scan_invitation, null, false);

        ImageView img = view.findViewById(R.id.icon);
        // Starts the icon's rotation animation through ViewExtentions.
        ViewExtentions extentions = new ViewExtentions(img);
        extentions.startRotateAnimation();

        TextView tvMessage = view.findViewById(R.id.text);
        tvMessage.setText(text);

        EditText edBarCode = view.findViewById(R.id.textCode);
        // Hidden unless input is requested. The positive handler below reads this field only in
        // input mode.
        edBarCode.setVisibility(View.GONE);

        // With input, the dialog has OK plus a cancel button. Without input, the positive button
        // itself is relabelled cancel, and the handler below then closes the dialog.
        if (input) {
            builder.setNegativeButton(R.string.cancel, null);
            edBarCode.setVisibility(View.VISIBLE);
        } else
            builder.setPositiveButton(R.string.cancel, null);

        builder.setView(view);

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();

        Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // With input, the positive button never closes the dialog. Empty text is ignored; otherwise
        // the typed code is passed to the activity as if scanned.
        button.setOnClickListener(v -> {
            if (!input) {
                alertDialog.dismiss();
                return;
            }
            if (TextUtils.isEmpty(edBarCode.getText().toString()))
                return;

            // The typed code goes to the hosting activity's onScanner as a ScannerData, the same
            // path a scan takes. context must be a BaseActivity.
            BaseActivity baseActivity = (BaseActivity)context;
            if (baseActivity != null)
                baseActivity.onScanner(new ScannerData(edBarCode.getText().toString()));
        });

        return alertDialog;
    }

    /**
     * Lists every barcode stored for a GTIN and reports the tapped one. Nothing is returned, so
     * the caller cannot close it from code.
     */
    public static void dialogWithBarcodesGTIN(Context context, String gtin, OnClickSimpleItem onClickSimpleItem) {
        AlertDialog.Builder builder = dialog(context, "Выберите штрихкод", null, null, R.string.cancel, null, null);

        // Replaces the positive button with a listener-free Cancel, as in the ana list.
        builder.setPositiveButton(R.string.cancel, null);

        GoodsDao goodsDao = new GoodsDao();
        List<String> barcodes = goodsDao.getBarcodesByGTIN(gtin);
        SimpleArrayList list = new SimpleArrayList();

        // Each barcode becomes an entry whose key and name are both the barcode. A null result
        // gives an empty list with only Cancel.
        if (barcodes != null) {
            for (String barcode : barcodes)
                list.add(new SimpleEntity(barcode, barcode));
        }

        SimpleListAdapter adapter = new SimpleListAdapter(context, android.R.layout.simple_list_item_1, list);
        builder.setSingleChoiceItems(adapter, -1, (dialog, which) -> {
            SimpleEntity simpleEntity = list.get(which);
            dialog.cancel();

            if (onClickSimpleItem != null)
                onClickSimpleItem.onClick(dialog, simpleEntity);
        });

        builder.create().show();
    }

    /**
     * Computes a sell-by date from a production date plus a number of days and passes it back as
     * dd/MM/yy text.
     */
    public static AlertDialog dialogWithSellByDateDays(Context context, String date, OnClickSellByDateDaysListener listener) {
        View view = LayoutInflater.from(context).inflate(R.layout.sell_by_date_indays, null, false);

        EditText dateEdit = view.findViewById(R.id.date_manufacture);
        EditText daysEdit = view.findViewById(R.id.days);

        // Numeric keypad input. DateTextWatcher inserts the separators, so digits typed one after
        // another become the day/month/year layout shown in the hint.
        dateEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        dateEdit.setHint("ДД/ММ/ГГ");
        dateEdit.addTextChangedListener(new DateTextWatcher(dateEdit, "ДДММГГ"));
        dateEdit.setEms(8);
        // Prefills the production date. When it is empty, focus goes to it after show, and
        // otherwise to the days field.
        dateEdit.setText(date);

        AlertDialog.Builder builder = dialog(context, context.getString(R.string.sell_by_date), null, null, R.string.ok, R.string.cancel, null);
        builder.setView(view);

        AlertDialog dialog = builder.create();

        // With the keyboard preference on, the soft keyboard stays visible for the whole dialog.
        if (Preferences.general.showSoftKeyboard)
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        dialog.setOnShowListener(dialogInterface -> {
            AlertDialog alert = (AlertDialog) dialogInterface;
            Button button = alert.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setOnClickListener(v -> {
                String dateString = dateEdit.getText().toString();
                String daysString = daysEdit.getText().toString();

                // validate date
                DateValidator dateValidator = new DateValidator(dateString, "dd/MM/yy", true);
                // An invalid date keeps the dialog open, alerts and refocuses the date field. The
                // date must match dd/MM/yy.
                if (!dateValidator.isValid()) {
                    alert(context, R.string.alert_incorrect_date);
                    dateEdit.requestFocus();
                    return;
                }

                // validate day count fro add
                if (TextUtils.isEmpty(daysString)) {
                    // An empty day count keeps the dialog open and asks for it. Its focus is set
                    // before the alert, unlike the date check.
                    daysEdit.requestFocus();
                    alert(context, R.string.alert_no_input_day_count);
                    return;
                }

                // add days
                Date date1 = dateValidator.getDate();
                // Adds whole days with DateUtils.addDays, which rolls over months and years. For
                // example, day 1 of a 31-day month plus 30 gives day 31 of that month, and plus 31
                // gives day 1 of the next month.
                date1 = DateUtils.addDays(date1, StringExtentionsKt.parseInt(daysString));

                // The result uses FORMAT_DD_MM_YY and goes to the listener after the dialog is
                // dismissed.
                String resultDate = DateExtentions.toString(date1, DateExtentions.FORMAT_DD_MM_YY);

                dialogInterface.dismiss();
                listener.onClick(alert, resultDate);
            });
        });

        dialog.show();

        // Runs after show so that the focus request applies to the displayed dialog.
        if (TextUtils.isEmpty(date))
            dateEdit.requestFocus();
        else
            daysEdit.requestFocus();

        return dialog;
    }

    /**
     * Receives the computed sell-by date as formatted text.
     */
    public interface OnClickSellByDateDaysListener {
        void onClick(DialogInterface dialog, String day);
    }

    /**
     * Shows the result of a lot lookup as an HTML card on a green or red background. On OK it
     * reports whether the lot counted as valid.
     */
    public static AlertDialog dialogWithLotA1(Context context, GoodsEntity goods, Lot lot, OnClickListenerWithLotStatus onClickListenerWithLotStatus) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_webview, null, false);

        WebView webView = view.findViewById(R.id.webView);

        String gtin = null;

        Const.LotStatus lotStatus;
        Const.LotStatus lotValid = Const.LotStatus.VALID;       // Лот действительный
        Const.LotStatus lotNotValid = Const.LotStatus.NOT_VALID;       // Лот не действительный

        String status = "";
        String error = "";

        // gtin stays null when the lot carries none. Later steps test it with isEmpty, which
        // treats null and "" alike.
        if (!StringUtils.isEmpty(lot.getGtin()))
            gtin = lot.getGtin();

        // Status codes 50 and 55 are valid, code 0 goes through the GTIN fallback below, and any
        // other code is invalid. A missing status or code is invalid and reads "not determined".
        if (lot.getStatus() != null && lot.getStatus().getCode() != null) {
            status = lot.getStatus().getNote();

            switch (lot.getStatus().getCode()) {
                case 50:
                case 55:
                    lotStatus = lotValid;
                    break;
                case 0:
                     if (!StringUtils.isEmpty(gtin)) {

                         // если GTIN начинается с 0, отрезаем первый нолик и ищем товар по штрихкоду.
                         // Если не находим, тогда лот не действительный

                         String barcode = gtin;
                         // Only one leading zero is removed. For example, "04810000000001" becomes
                         // "4810000000001", while "004..." keeps one zero.
                         if (barcode.startsWith("0"))
                             barcode = barcode.substring(1);

                         GoodsDao goodsDao = new GoodsDao();
                         GoodsEntity item = goodsDao.getEntityByBarcode(barcode);
                         if (item != null) {
                             String type = item.lotType;
                             // A goods item found by that barcode makes the lot valid only when
                             // its lotType equals "milk", ignoring case. When no goods item is
                             // found, the error text set below replaces the whole card.
                             if (type != null && type.equalsIgnoreCase("milk"))
                                 lotStatus = lotValid;                                  // milk
                             else
                                 lotStatus = lotNotValid;
                         } else {
                             lotStatus = lotNotValid;
                             error = "GTIN товара не найден. Необходимо загрузить данные на терминал";
                         }
                     } else
                         lotStatus = lotNotValid;
                     break;
                 default:
                     lotStatus = lotNotValid;
            }
        } else {
            status = "Не определен";
            lotStatus = lotNotValid;
        }

        // For goods flagged ukz with a lot-type name, the lot name must match it, ignoring case. A
        // mismatch forces invalid with a bad-SKU status, even after a valid code.
        if (goods != null && goods.ukz && lot.getName() != null) {
            if (!StringUtils.isEmpty(goods.nameUkzType)) {
                if (!lot.getName().equalsIgnoreCase(goods.nameUkzType)) {
                    // не тот лот сканируем
                    status = context.getString(R.string.alert_lot_bad_sku);
                    lotStatus = lotNotValid;
                }
            }
        }

        // The background colour shows the final verdict, so both the code checks and the goods
        // check affect it.
        webView.setBackgroundColor(lotStatus == lotNotValid ? Const.Color.intLOT_STATUS_RED : Const.Color.intGREEN);

        HtmlBuilder htmlBuilder = new HtmlBuilder();

        // When an error text is set, it is the only content shown, and none of the lot fields
        // appear.
        if (!StringUtils.isEmpty(error))
            htmlBuilder.add(new HtmlBuilder(error).big()).bold();
        else {
            if (lot.getName() != null) {
                htmlBuilder.add(new HtmlBuilder(lot.getName()).big().color("#303F9F").bold());
                htmlBuilder.newLine().newLine();
            }

            if (lot.getType() != null && lot.getType().getValue() != null) {
                htmlBuilder.add(new HtmlBuilder(lot.getType().getValue()).bold().big());
                htmlBuilder.newLine().newLine();
            }

            if (!StringUtils.isEmpty(gtin)) {
                htmlBuilder.add("GTIN: ");
                htmlBuilder.add(new HtmlBuilder(gtin).bold().big());
                htmlBuilder.newLine();
            }

            if (!StringUtils.isEmpty(lot.getSnomer())) {
                htmlBuilder.add("Номер: ");
                htmlBuilder.add(new HtmlBuilder(lot.getSnomer()).bold().big());
                htmlBuilder.newLine().newLine();
            }

            htmlBuilder.add("Статус:").newLine();

            // The status line is always shown. It is empty when the status has a code but no note.
            htmlBuilder.add(new HtmlBuilder(status).bold().big().newLine());

            if (lot.getMakeDate() != null) {
                htmlBuilder.add("Дата изготовления:").newLine();
                htmlBuilder.add(new HtmlBuilder(lot.getMakeDate()).bold().big().newLine());
            }

            if ((lot.getExpirationDate() != null)) {
                htmlBuilder.add("Дата истечения срока годности:").newLine();

                // The expiry date must be in yyyy-MM-dd form for LocalDate.parse. Only dates
                // strictly before today are highlighted white on red, so a lot expiring today
                // shows plain.
                DateTimeFormatter pattern = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                LocalDate expirationDate = LocalDate.parse(lot.getExpirationDate(), pattern);
                LocalDate currentDate = LocalDate.now();

                if (expirationDate.isBefore(currentDate))
                    htmlBuilder.add(new HtmlBuilder(lot.getExpirationDate()).style(String.format("color: white; background-color: %s", "#CC0000")).bold().big());
                else
                    htmlBuilder.add(lot.getExpirationDate());

                htmlBuilder.newLine();
            }
        }

        htmlBuilder.small();

       webView.loadDataWithBaseURL(null, htmlBuilder.toString(), "text/html", "UTF-8", null);

       // Titled with the "A1" literal and given only OK, whose handler is replaced after show.
       AlertDialog.Builder builder = dialog(context, "A1", null, null,  R.string.ok, null, null);
       builder.setView(view);

       AlertDialog alertDialog = builder.create();
       alertDialog.show();

       // Effectively final copy of the verdict so the click lambda can capture it.
       final Const.LotStatus resultStatus = lotStatus;
       Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
       // OK dismisses first, then reports valid as true only for a VALID verdict.
       button.setOnClickListener(v -> {
           alertDialog.dismiss();
           if (onClickListenerWithLotStatus != null)
               onClickListenerWithLotStatus.onClick(alertDialog, resultStatus == lotValid);
       });

       return alertDialog;
    }

    /**
     * Second lot-check variant, for a different lot model. Only status codes 50 and 55 are valid,
     * and no GTIN fallback or goods-name check is applied.
     */
    public static AlertDialog dialogWithLotEz(Context context, GoodsEntity goods, by.ellazo.marking.ez.api.model.Lot lot, OnClickListenerWithLotStatus onClickListenerWithLotStatus) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_webview, null, false);

        WebView webView = view.findViewById(R.id.webView);

        Const.LotStatus lotStatus;
        Const.LotStatus lotValid = Const.LotStatus.VALID;       // Лот действительный
        Const.LotStatus lotNotValid = Const.LotStatus.NOT_VALID;       // Лот не действительный

        String status = "";

        // Uses the status message text. A missing status or code is invalid and reads "not
        // determined".
        if (lot.getStatus() != null && lot.getStatus().getCode() != null) {
            status = lot.getStatus().getMessage();

            switch (lot.getStatus().getCode()) {
                case 50:
                case 55:
                    lotStatus = lotValid;
                    break;
                default:
                    lotStatus = lotNotValid;
            }
        } else {
            status = "Не определен";
            lotStatus = lotNotValid;
        }

        // Red or green background by verdict, using the same colours as the other lot dialog.
        webView.setBackgroundColor(lotStatus == lotNotValid ? Const.Color.intLOT_STATUS_RED : Const.Color.intGREEN);

        HtmlBuilder htmlBuilder = new HtmlBuilder();

        // The lot type name is shown in bold when a type is present.
        if (lot.getType() != null) {
            htmlBuilder.add(new HtmlBuilder(lot.getType().getName()).bold());
            htmlBuilder.newLine().newLine();
        }

        // A grey "status" label line, followed by the status text. The whole page is finished with
        // small before loading.
        htmlBuilder.add(new HtmlBuilder("Статус:").color("#6D6E71").newLine())
                   .add(status)
                   .newLine();

        htmlBuilder.small();

        webView.loadDataWithBaseURL(null, htmlBuilder.toString(), "text/html", "UTF-8", null);

        AlertDialog.Builder builder = dialog(context, "Электронный знак", null, null,  R.string.ok, null, null);
        builder.setView(view);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // OK dismisses, then reports the lot as valid only when its status code was 50 or 55.
        button.setOnClickListener(v -> {
            alertDialog.dismiss();
            if (onClickListenerWithLotStatus != null)
                onClickListenerWithLotStatus.onClick(alertDialog, lotStatus == lotValid);
        });

        return alertDialog;
    }

    // endregion

}
