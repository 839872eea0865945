// Stand-in for ActiveAndroid's com.activeandroid.annotation.Column (the library is not served by any
// reachable registry). Written from the callers: only the name element is used.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a Model as a stored column. Without a name, the field name is used.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    /**
     * Only name exists; ActiveAndroid's Column also has notNull, unique and onDelete.
     */
    String name() default "";
}
