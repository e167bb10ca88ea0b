/*
 * Holds an error reply's numeric status plus nullable error text and path as mutable fields, and
 * renders them as text through the commons-lang ToStringBuilder in its JSON style.
 */
package by.ellazo.marking.a1.api.model

import androidx.annotation.Keep

import org.apache.commons.lang3.builder.ToStringBuilder
import org.apache.commons.lang3.builder.ToStringStyle

@Keep
class ErrorResponse(
        var status: Int,
        var error: String?,
        var path: String?
) {
    /**
     * Fields are appended in the order status, error, path, and that is the order in which they
     * appear in the output.
     */
    override fun toString(): String {
        return ToStringBuilder(this, ToStringStyle.JSON_STYLE)
                .append("status", status)
                .append("error", error)
                .append("path", path)
                .toString()
    }
}
