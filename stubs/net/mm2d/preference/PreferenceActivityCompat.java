// Stand-in for the mm2d preference library (net.mm2d.preference), which no package registry
// serves. Written from this project's call sites; only what the project uses.
package net.mm2d.preference;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.XmlRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AppCompat activity that shows a list of headers (filled by onBuildHeaders, usually through
 * loadHeadersFromResource) and opens a header's fragment when it is tapped.
 *
 * Single pane (the default): the fragment is shown in a container that takes the list's place
 * and goes on the back stack, so Back returns to the list. The list is shown whenever the
 * fragment back stack is empty. Multi pane (onIsMultiPane() returns true): the list stays on the
 * left and the fragment replaces the right pane, without a back-stack entry.
 *
 * Preferences with android:fragment inside those fragments open through
 * onPreferenceStartFragment, into the same container and on the back stack.
 *
 * The UI is built in code; the container has a generated view id, kept across re-creation so
 * the fragment manager can restore its fragments into it.
 */
public class PreferenceActivityCompat extends AppCompatActivity
        implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    private static final String STATE_CONTAINER_ID =
            "net.mm2d.preference.PreferenceActivityCompat.containerId";

    /** Attributes read from a {@code <header>}; obtainStyledAttributes needs them sorted. */
    private static final int[] HEADER_ATTRS;
    private static final int HEADER_ID;
    private static final int HEADER_TITLE;
    private static final int HEADER_SUMMARY;
    private static final int HEADER_FRAGMENT;

    static {
        int[] attrs = {
                android.R.attr.id,
                android.R.attr.title,
                android.R.attr.summary,
                android.R.attr.fragment,
        };
        Arrays.sort(attrs);
        HEADER_ATTRS = attrs;
        HEADER_ID = Arrays.binarySearch(attrs, android.R.attr.id);
        HEADER_TITLE = Arrays.binarySearch(attrs, android.R.attr.title);
        HEADER_SUMMARY = Arrays.binarySearch(attrs, android.R.attr.summary);
        HEADER_FRAGMENT = Arrays.binarySearch(attrs, android.R.attr.fragment);
    }

    private final List<Header> headers = new ArrayList<>();
    private ListView listView;
    private FrameLayout container;
    private int containerId = View.NO_ID;
    private boolean multiPane;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            containerId = savedInstanceState.getInt(STATE_CONTAINER_ID, View.NO_ID);
        }
        if (containerId == View.NO_ID) {
            containerId = View.generateViewId();
        }
        multiPane = onIsMultiPane();

        headers.clear();
        onBuildHeaders(headers);

        listView = new ListView(this);
        listView.setAdapter(new HeaderAdapter());
        listView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) ->
                onHeaderClick(headers.get(position), position));

        container = new FrameLayout(this);
        container.setId(containerId);

        if (multiPane) {
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.HORIZONTAL);
            root.addView(listView, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            root.addView(container, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 2f));
            setContentView(root);
        } else {
            FrameLayout root = new FrameLayout(this);
            root.addView(listView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            root.addView(container, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            setContentView(root);
        }

        getSupportFragmentManager().addOnBackStackChangedListener(this::updatePanes);
        updatePanes();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_CONTAINER_ID, containerId);
    }

    /** Adds the headers to show to {@code target}. Nothing by default. */
    public void onBuildHeaders(@NonNull List<Header> target) {
    }

    /** True to show the list and the fragment side by side. False (single pane) by default. */
    public boolean onIsMultiPane() {
        return false;
    }

    /**
     * Whether a header may open the fragment class {@code fragmentName}. Refuses everything by
     * default; a subclass names the fragments it allows. A header naming a refused class throws
     * IllegalArgumentException when tapped.
     */
    public boolean isValidFragment(String fragmentName) {
        return false;
    }

    /**
     * Opens the header's fragment (with its arguments) or, for a header without a fragment,
     * starts its intent.
     */
    public void onHeaderClick(@NonNull Header header, int position) {
        if (header.fragment != null) {
            if (!isValidFragment(header.fragment)) {
                throw new IllegalArgumentException("Invalid fragment for this activity: "
                        + header.fragment);
            }
            showFragment(header.fragment, header.fragmentArguments, !multiPane);
        } else if (header.intent != null) {
            startActivity(header.intent);
        }
    }

    /** Opens the preference's fragment, with the preference's extras as its arguments. */
    @Override
    public boolean onPreferenceStartFragment(@NonNull PreferenceFragmentCompat caller,
                                             @NonNull Preference pref) {
        String fragmentName = pref.getFragment();
        if (fragmentName == null) {
            return false;
        }
        showFragment(fragmentName, pref.getExtras(), true);
        return true;
    }

    private void showFragment(@NonNull String fragmentName, @Nullable Bundle args,
                              boolean addToBackStack) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.getFragmentFactory().instantiate(getClassLoader(), fragmentName);
        fragment.setArguments(args);
        FragmentTransaction transaction = fm.beginTransaction().replace(containerId, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /** Single pane: the list while the back stack is empty, the container otherwise. */
    private void updatePanes() {
        if (multiPane) {
            listView.setVisibility(View.VISIBLE);
            container.setVisibility(View.VISIBLE);
            return;
        }
        boolean showList = getSupportFragmentManager().getBackStackEntryCount() == 0;
        listView.setVisibility(showList ? View.VISIBLE : View.GONE);
        container.setVisibility(showList ? View.GONE : View.VISIBLE);
    }

    /**
     * Reads a {@code <preference-headers>} xml resource and appends one Header per
     * {@code <header>} element to {@code target}. A header takes android:id, android:title,
     * android:summary and android:fragment, and may hold {@code <extra android:name
     * android:value>} children (the fragment's arguments) and one {@code <intent>} child.
     */
    public void loadHeadersFromResource(@XmlRes int resId, @NonNull List<Header> target) {
        Resources res = getResources();
        try (XmlResourceParser parser = res.getXml(resId)) {
            AttributeSet attrs = Xml.asAttributeSet(parser);
            int type;
            do {
                type = parser.next();
            } while (type != XmlPullParser.END_DOCUMENT && type != XmlPullParser.START_TAG);
            if (type != XmlPullParser.START_TAG
                    || !"preference-headers".equals(parser.getName())) {
                throw new IllegalArgumentException(
                        "XML must start with a <preference-headers> tag, found "
                                + parser.getName() + " at " + parser.getPositionDescription());
            }
            int outerDepth = parser.getDepth();
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                    && (type != XmlPullParser.END_TAG || parser.getDepth() > outerDepth)) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("header".equals(parser.getName())) {
                    target.add(readHeader(res, parser, attrs));
                } else {
                    skipCurrentTag(parser);
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new RuntimeException("Error parsing headers", e);
        }
    }

    private Header readHeader(Resources res, XmlResourceParser parser, AttributeSet attrs)
            throws XmlPullParserException, IOException {
        Header header = new Header();
        TypedArray a = obtainStyledAttributes(attrs, HEADER_ATTRS);
        try {
            header.id = a.getResourceId(HEADER_ID, (int) Header.HEADER_ID_UNDEFINED);
            TypedValue title = a.peekValue(HEADER_TITLE);
            if (title != null && title.type == TypedValue.TYPE_STRING) {
                if (title.resourceId != 0) {
                    header.titleRes = title.resourceId;
                } else {
                    header.title = title.string;
                }
            }
            TypedValue summary = a.peekValue(HEADER_SUMMARY);
            if (summary != null && summary.type == TypedValue.TYPE_STRING) {
                if (summary.resourceId != 0) {
                    header.summaryRes = summary.resourceId;
                } else {
                    header.summary = summary.string;
                }
            }
            header.fragment = a.getString(HEADER_FRAGMENT);
        } finally {
            a.recycle();
        }

        Bundle extras = new Bundle();
        int depth = parser.getDepth();
        int type;
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                && (type != XmlPullParser.END_TAG || parser.getDepth() > depth)) {
            if (type != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            if ("extra".equals(tag)) {
                res.parseBundleExtra("extra", attrs, extras);
                skipCurrentTag(parser);
            } else if ("intent".equals(tag)) {
                header.intent = android.content.Intent.parseIntent(res, parser, attrs);
            } else {
                skipCurrentTag(parser);
            }
        }
        if (!extras.isEmpty()) {
            header.fragmentArguments = extras;
        }
        return header;
    }

    /** Moves the parser to the end tag matching the start tag it is on. */
    private static void skipCurrentTag(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        int depth = parser.getDepth();
        int type;
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                && (type != XmlPullParser.END_TAG || parser.getDepth() > depth)) {
            // skip
        }
    }

    /** Two-line rows (title, summary) built from the framework's simple_list_item_2. */
    private class HeaderAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return headers.size();
        }

        @Override
        public Header getItem(int position) {
            return headers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView : getLayoutInflater()
                    .inflate(android.R.layout.simple_list_item_2, parent, false);
            Header header = getItem(position);
            Resources res = getResources();
            TextView titleView = view.findViewById(android.R.id.text1);
            TextView summaryView = view.findViewById(android.R.id.text2);
            titleView.setText(header.getTitle(res));
            CharSequence summary = header.getSummary(res);
            summaryView.setText(summary);
            summaryView.setVisibility(TextUtils.isEmpty(summary) ? View.GONE : View.VISIBLE);
            return view;
        }
    }
}
