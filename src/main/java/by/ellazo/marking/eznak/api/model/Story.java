/*
 * One history entry: a raw date string and a status. displayDate reformats the date for display,
 * and toString shows that formatted date rather than the raw one.
 */
package by.ellazo.marking.eznak.api.model;

import android.text.TextUtils;

import androidx.annotation.Keep;

import by.brivenor.extentions.DateExtentions;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@Keep
public class Story {
    public String date;
    public LabelStatus status;

    public String displayDate() {
        // Empty or shorter-than-19-character dates give "". Otherwise only the first 19 characters
        // are parsed with FORMAT_YYYY_MM_DD_HH_MM_SS, so any suffix such as fractions or a zone is
        // dropped, and the result is rendered with FORMAT_DD_MM_YYYY.
        return TextUtils.isEmpty(date) || date.length() < 19
                ? ""
                : DateExtentions.toString(
                DateExtentions.parseDate(date.substring(0, 19),
                        DateExtentions.FORMAT_YYYY_MM_DD_HH_MM_SS),
                        DateExtentions.FORMAT_DD_MM_YYYY);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.JSON_STYLE)
                .append("date", displayDate())
                .append("status", status)
                .toString();
    }
}
