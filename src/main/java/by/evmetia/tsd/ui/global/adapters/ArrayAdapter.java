/*
 * Base list adapter that styles the rows its subclasses hand back. On each getView call it can
 * give a recycled row an even or odd background drawable, and it clips the row to a rounded
 * rectangle. The alternate-row flag is copied from Preferences once, at construction, and
 * setAlternateRowColor can change it afterwards. setBackgroundColor lets subclasses recolor the
 * second layer of a row's state-list background from a color string.
 */
package by.evmetia.tsd.ui.global.adapters;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import by.evmetia.tsd.R;
import by.evmetia.tsd.global.App;
import by.evmetia.tsd.global.Preferences;

import java.util.List;

import static android.util.TypedValue.COMPLEX_UNIT_DIP;

public abstract class ArrayAdapter<T> extends android.widget.ArrayAdapter<T> {
    /**
     * Holds the value of Preferences.alternateRowColor from the time of construction, so a later
     * change to the preference does not reach an existing adapter unless setAlternateRowColor is
     * called.
     */
    private boolean mAlternateRowColor;

    public ArrayAdapter(@NonNull Context context, int resource, @NonNull List<T> objects) {
        super(context, resource, objects);
        mAlternateRowColor = Preferences.alternateRowColor;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void createOutlineProvider(@Nullable View view) {
        if (view == null)
            return;

        // Clipping makes the outline cut the row's content and background to the rounded shape,
        // not just shape its shadow.
        view.setClipToOutline(true);
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The rect covers the view's size at the moment getOutline is called. The radius
                // is 10 dp converted to pixels with the app's display metrics, so at density 2.0
                // it is 20 px.
                outline.setRoundRect(
                        0,
                        0,
                        view.getWidth(),
                        view.getHeight(),
                        TypedValue.applyDimension(COMPLEX_UNIT_DIP, 10, App.instance.getResources().getDisplayMetrics()));
            }
        });
    }

    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // The background is set only when a convertView is given and alternation is on. Position
        // parity picks the drawable: position 0 uses the even selector and position 3 the odd one.
        if (convertView != null && mAlternateRowColor)
            convertView.setBackgroundResource(position % 2 == 0 ? R.drawable.listview_selector_even : R.drawable.listview_selector_odd);

        // This runs whatever the alternate flag says, and createOutlineProvider returns at once
        // for a null view.
        ArrayAdapter.this.createOutlineProvider(convertView);

        return convertView;
    }

    @SuppressWarnings("unused")
    public void setAlternateRowColor(boolean alternateRowColor) {
        mAlternateRowColor = alternateRowColor;
    }

    public void setBackgroundColor(@Nullable View view, @Nullable String value) {
        if (view == null)
            return;

        // The casts require a StateListDrawable background whose constant state has a
        // ColorDrawable child at index 0 and a GradientDrawable child at index 1. Any other
        // background throws ClassCastException.
        StateListDrawable stateListDrawable = (StateListDrawable) view.getBackground();
        DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) stateListDrawable.getConstantState();

        if (drawableContainerState != null) {
            Drawable[] children = drawableContainerState.getChildren();

            ColorDrawable colorDrawable = (ColorDrawable) children[0];
            GradientDrawable gradientDrawable = (GradientDrawable) children[1];

            Integer color = null;
            // A null string, or one that Color.parseColor rejects (it throws
            // IllegalArgumentException, which the catch swallows), leaves color null and the
            // gradient unchanged. For example, "blue" or "#80FF0000" parse, but "abc" does not.
            if (value != null)
                try {
                    color = Color.parseColor(value);
                } catch (Exception ignored) {
                }

            if (color != null)
                gradientDrawable.setColor(color);
        }
    }
}
