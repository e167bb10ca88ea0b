package by.evmetia.tsd.ui.global.inputfilters;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Accepts only text that stays a number within [min, max] with at most `decimals` digits after
 * the point (0: whole numbers only). A partial entry such as "" or "1.", or a non-negative
 * value still below a positive min, is accepted.
 */
public class DoubleInputFilter implements InputFilter {

    private final double min;
    private final double max;
    private final int decimals;

    public DoubleInputFilter(double min, double max, int decimals) {
        this.min = min;
        this.max = max;
        this.decimals = decimals;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String text = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
        text = text.replace(',', '.');
        if (text.isEmpty() || (text.equals("-") && min < 0))
            return null;

        int point = text.indexOf('.');
        if (point >= 0 && (decimals == 0 || text.length() - point - 1 > decimals))
            return "";

        try {
            double value = Double.parseDouble(text);
            return value <= max && (value >= min || (min > 0 && value >= 0)) ? null : "";
        } catch (NumberFormatException e) {
            return "";
        }
    }
}
