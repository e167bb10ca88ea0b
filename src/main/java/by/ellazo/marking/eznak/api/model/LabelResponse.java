/*
 * Response that bundles a label, its item, a user and a history list of Story entries.
 * getStoryByStatus finds the history entry with a given status code, using a stream on API 24 and
 * later and a plain loop below that.
 */
package by.ellazo.marking.eznak.api.model;

import android.os.Build;

import androidx.annotation.Keep;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@Keep
public class LabelResponse {
    public Label label;
    /**
     * NON_NULL only affects serialization: a null item is left out of written JSON.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Item item = null;
    public User user;
    public List<Story> story;

    /**
     * Returns null when there is no history or no match. An entry with a null status throws
     * NullPointerException when its code is read.
     */
    public Story getStoryByStatus(int code) {
        if (story == null) {
            return null;
        } else {
            // The loop returns the first match, while findAny is not bound to return the first
            // one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return story.stream().filter(s -> code == s.status.code).findAny().orElse(null);
            } else {
                for (Story s : story) {
                    if (code == s.status.code) {
                        return s;
                    }
                }

                return null;
            }
        }
    }

    @Override
    public String toString() {
        // Each part is converted with its own toString, and a missing part prints as null.
        return new ToStringBuilder(this, ToStringStyle.JSON_STYLE)
                .append("label", label == null ? null : label.toString())
                .append("item", item == null ? null : item.toString())
                .append("user", user == null ? null : user.toString())
                .append("story", story == null ? null : story.toString())
                .toString();
    }
}
