package by.evmetia.tsd.ui.global.validators;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Checks that a text is a date in the pattern; strict refuses dates such as 31/02/24 and text
 * that does not fill the whole pattern.
 */
public class DateValidator {

    private Date date = null;

    public DateValidator(String text, String pattern, boolean strict) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setLenient(!strict);
        if (text == null || (strict && text.length() != pattern.length()))
            return;
        try {
            date = format.parse(text);
        } catch (ParseException e) {
            date = null;
        }
    }

    public boolean isValid() {
        return date != null;
    }

    public Date getDate() {
        return date;
    }
}
