/*
 * One history entry pairing a label status with a raw date string, which it can format for
 * display.
 */
package by.evviza.api.model;

import android.support.annotation.Keep;
import android.text.TextUtils;

import i5.b_2;

import utils.DateUtils;

@Keep
public class Story {

    public LabelStatus status;
    public String date;

    /**
     * Takes the first 19 characters of the date, parses them with DateUtils.INPUT_FORMAT and
     * formats the result with DISPLAY_FORMAT; an empty date or one shorter than 19 characters
     * gives an empty string.
     */
    public String displayDate(){
        if(!TextUtils.isEmpty(date)) {
            if (date.length() >= 19) {
                String formatDate = date.substring(0, 19);
                return DateUtils.format(DateUtils.parse(formatDate, DateUtils.INPUT_FORMAT), DateUtils.DISPLAY_FORMAT);
            }
        }
        return "";
    }

    @Override
    public String toString() {
        // Prints the formatted date, not the raw one.
        return new i5.a_2(this, b_2.l0)
                .b("date", displayDate())
                .b("status", status)
                .toString();
    }
}
