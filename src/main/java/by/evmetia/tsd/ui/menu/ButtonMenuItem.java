/*
 * Holds one menu button's caption, tag, background colour string and enabled flag for
 * ButtonMenuAdapter; new items start enabled with a fixed default background.
 */
package by.evmetia.tsd.ui.menu;

public class ButtonMenuItem {
    /**
     * Colour string parsed by Color.parseColor in the adapter; null renders as transparent.
     */
    private String background;
    private String textColor = "#ffffff";
    private String text;
    private String tag;
    private boolean enabled = true;

    /**
     * The two-argument constructor chains here, so both constructors set the default background.
     */
    public ButtonMenuItem() {
        background = "#009688";
    }

    public ButtonMenuItem(String text, String tag) {
        this();
        this.text = text;
        this.tag = tag;
    }

    public String background() {
        return this.background;
    }

    public String caption() {
        return this.text;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setBackground(String b) {
        this.background = b;
    }

    public void setCaption(String text) {
        this.text = text;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String tag() {
        return tag;
    }
}
