// Stand-in for the mm2d preference library (net.mm2d.preference), which no package registry
// serves. Written from this project's call sites; only what the project uses.
package net.mm2d.preference;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * One entry of the header list of PreferenceActivityCompat, as read from a
 * {@code <header>} element of a {@code <preference-headers>} xml. Title and summary are kept
 * either as a string resource (titleRes / summaryRes) or as literal text (title / summary).
 */
public class Header {
    /** Value of {@link #id} when the header has no android:id. */
    public static final long HEADER_ID_UNDEFINED = -1;

    /** android:id, or HEADER_ID_UNDEFINED. */
    public long id = HEADER_ID_UNDEFINED;
    /** android:title as a string resource, or 0. */
    public int titleRes;
    /** android:title as literal text, when it is not a resource. */
    public CharSequence title;
    /** android:summary as a string resource, or 0. */
    public int summaryRes;
    /** android:summary as literal text, when it is not a resource. */
    public CharSequence summary;
    /** android:fragment: class name of the fragment opened by a tap on the header, or null. */
    public String fragment;
    /** Arguments for that fragment, from {@code <extra>} children; null when there are none. */
    public Bundle fragmentArguments;
    /** Started by a tap when there is no fragment, from an {@code <intent>} child; or null. */
    public Intent intent;

    public CharSequence getTitle(@NonNull Resources res) {
        return titleRes != 0 ? res.getText(titleRes) : title;
    }

    public CharSequence getSummary(@NonNull Resources res) {
        return summaryRes != 0 ? res.getText(summaryRes) : summary;
    }
}
