/*
 * Runtime-retained field annotation that tags a field with a preference group and id, plus an
 * optional bit index and sort order.
 */
package by.evmetia.tsd.global;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface VopPreference {
    VopPreferences.GROUPS group();

    VopPreferences.IDS id();

    int bit() default -1;

    int order() default 9999;
}
