/*
 * Request body with a single aggregate field, shaped like the JSON in the comment below; @Keep
 * keeps the class from being stripped or renamed by code shrinking, so reflective JSON mapping
 * still finds it.
 */
package by.ellazo.marking.ez.api.model;

import androidx.annotation.Keep;

//{"aggregate":"01480893070678692144].."}
@Keep
public final class AggregateRequest {

    private String aggregate;

    public final String getAggregate() {
        return aggregate;
    }

    public final void setAggregate(String aggregate) {
        this.aggregate = aggregate;
    }
}
