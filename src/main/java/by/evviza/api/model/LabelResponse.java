package by.evviza.api.model;

import android.os.Build;
import android.support.annotation.Keep;

import i5.a_2;
import i5.b_2;

import java.util.List;

@Keep
public class LabelResponse {

    /**
     * An Item field of the same package is used here, not the Item of another model package.
     */
    public Label label;
    public Item item;
    public User user;
    /**
     * May be null; getStoryByStatus checks for this before searching.
     */
    public List<Story> story;

    public LabelResponse() {
        item = null;
    }

    /**
     * Returns a story whose status code equals the argument, or null when the list is null or
     * nothing matches; API 24 and later use a stream, and older devices loop, since
     * java.util.stream first appears at API 24.
     */
    public Story getStoryByStatus(int code) {

        if (story == null) {
            return null;
        }

        if (Build.VERSION.SDK_INT >= 24) {
            return story.stream().filter(story -> code == story.status.code).findAny().orElse(null);
        } else {
            for (Story s : story) {
                if (code == s.status.code) {
                    return s;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // Each part is converted with its own toString first, and a missing part is printed as
        // null.
        return new a_2(this, b_2.l0)
                .b("label", this.label == null ? null : this.label.toString())
                .b("item", this.item == null ? null : this.item.toString())
                .b("user", this.user == null ? null : this.user.toString())
                .b("story", this.story == null ? null : this.story.toString())
                .toString();
    }
}
