/*
 * Accumulates an HTML fragment in one StringBuilder and offers chainable methods that each return
 * this. The wrapping methods put an opening tag at index 0 and append the closing tag, so they
 * enclose everything built so far. space, newLine, hr and img only append. Call order therefore
 * decides nesting: new HtmlBuilder("x").bold().italic() gives "<i><b>x</b></i>", and text added
 * before a wrap call ends up inside the wrap. toSpanned hands the text to HtmlCompat, and
 * toStringWithDefaultFontFamily embeds it in a full HTML document.
 */
package by.brivenor;

import android.text.Spanned;
import android.text.TextUtils;

import androidx.core.text.HtmlCompat;

public class HtmlBuilder {

    /**
     * Package-private, so append(HtmlBuilder) reads another builder's buffer directly.
     */
    StringBuilder stringBuilder;

    public HtmlBuilder() {
        stringBuilder = new StringBuilder();
    }

    public HtmlBuilder(String string) {
        this.stringBuilder = new StringBuilder();
        this.stringBuilder.append(string);
    }

    public HtmlBuilder add(HtmlBuilder htmlBuilder) {
        return append(htmlBuilder);
    }

    /**
     * Adds the builders in argument order; an empty array leaves the buffer unchanged.
     */
    public HtmlBuilder add(HtmlBuilder... htmlBuilder) {
        for (HtmlBuilder htmlBuilder1 : htmlBuilder) {
            add(htmlBuilder1);
        }
        return this;
    }

    public HtmlBuilder add(String string) {
        return append(string);
    }

    public HtmlBuilder append(HtmlBuilder htmlBuilder) {
        // Copies the other builder's text as it is now; later changes to that builder do not reach
        // this one.
        this.stringBuilder.append(htmlBuilder.stringBuilder);
        return this;
    }

    public HtmlBuilder append(String string) {
        this.stringBuilder.append(string);
        return this;
    }

    /**
     * Wraps the current text in the gray font, then adds a non-breaking space outside the font
     * tag.
     */
    public HtmlBuilder asProperty(){
        return gray()
                .space();
    }

    /**
     * The space is appended after wrapping, so it falls outside the tags:
     * "<i><big><big><b>x</b></big></big></i>&nbsp;".
     */
    public HtmlBuilder asValue() {
        return bold()
                .large()
                .italic()
                .space();
    }

    public boolean isEmpty() {
        return stringBuilder.length() == 0;
    }


    public HtmlBuilder big() {
        // Inserting at index 0 shifts all existing characters, so each wrap costs time in
        // proportion to the buffer length.
        stringBuilder.insert(0, "<big>");
        stringBuilder.append("</big>");

        return this;
    }


    public HtmlBuilder bold() {
        stringBuilder.insert(0, "<b>");
        stringBuilder.append("</b>");

        return this;
    }

    public HtmlBuilder center() {
        stringBuilder.insert(0, "<div align=\"center\">");
        stringBuilder.append("</div>");
        return this;
    }

    /**
     * A null or empty color skips wrapping entirely, leaving the text as is; "#FF0000" gives <font
     * color="#FF0000">…</font>.
     */
    public HtmlBuilder color(String color) {
        if (!TextUtils.isEmpty(color)) {
            stringBuilder.insert(0, String.format("<font color=\"%s\">", color));
            stringBuilder.append("</font>");
        }
        return this;
    }

    public HtmlBuilder gray() {
        stringBuilder.insert(0, "<font color=\"#6D6E71\">");
        stringBuilder.append("</font>");
        return this;
    }

    public HtmlBuilder hr() {
        stringBuilder.append("<hr align=\"center\" size=\"1\" color=\"#dddddd\" />");

        return this;
    }


    public HtmlBuilder img(String resourceName, int width, int height) {
        stringBuilder.append(String.format("<img src=\"file:///android_asset/%s\" width=\"%d\" height=\"%d\"/>", resourceName, width, height));

        return this;
    }

    public HtmlBuilder italic() {
        stringBuilder.insert(0, "<i>");

        stringBuilder.append("</i>");

        return this;
    }


    /**
     * The two big() calls nest, giving "<big><big>x</big></big>", one size step larger than big()
     * alone.
     */
    public HtmlBuilder large() {
        big();
        big();
        return this;
    }

    public HtmlBuilder newLine() {
        stringBuilder.append("<br>");
        return this;
    }

    /**
     * Appends rather than wraps, and the current buffer is left untouched. property("A","1") adds
     * <font color="#6D6E71">A</font>&nbsp;<font color="#000000"><i><big>1</big></i></font>&nbsp;,
     * because the value is wrapped first in big, then italic, then color, and the space lands
     * outside.
     */
    public HtmlBuilder property(String property, String value) {

        HtmlBuilder propertyHtmlBuilder = new HtmlBuilder(property)
                .color("#6D6E71")
                .space();

        append(propertyHtmlBuilder);

        HtmlBuilder valueHtmlBuilder = new HtmlBuilder(value)
                .big()
                .italic()
                .color("#000000")
                .space();

        append(valueHtmlBuilder);

        return this;
    }

    public HtmlBuilder quotes() {
        stringBuilder.insert(0, "\"");
        stringBuilder.append("\"");

        return this;
    }

    public HtmlBuilder small() {
        stringBuilder.insert(0, "<small>");
        stringBuilder.append("</small>");

        return this;
    }



    public HtmlBuilder space() {
        stringBuilder.append("&nbsp;");


        return this;
    }

    /**
     * A zero or negative count appends nothing.
     */
    public HtmlBuilder space(int count) {
        for (int i = 0; i < count; i++) {
            space();
        }

        return this;
    }


    public HtmlBuilder style(String style) {

        if (!TextUtils.isEmpty(style)) {
            // A null or empty style skips the div wrapper, as in color().
            stringBuilder.insert(0, String.format("<div style=\"%s\">", style));
            stringBuilder.append("</div>");
        }
        return this;
    }


    public Spanned toSpanned() {
        // Flag 0 is HtmlCompat.FROM_HTML_MODE_LEGACY; the fragment is parsed without the document
        // wrapper from toStringWithDefaultFontFamily.
        return HtmlCompat.fromHtml(this.toString(), 0);
    }


    @Override
    public String toString() {
        return stringBuilder.toString();
    }

    public String toStringWithDefaultFontFamily() {
        // Produces a whole html/head/body document whose style block sets the body font-family to
        // sans-serif-condensed, with the fragment as the body content.
        final String styleDeclaration =
                "<html><head><style type=\"text/css\"> @font-face {font-family: sans-serif-condensed} body {font-family: sans-serif-condensed} </style></head><body>";
        String html = styleDeclaration + this.toString();
        html += "</body></html>";

        return html;

    }


}
