// Stand-in for ActiveAndroid's com.activeandroid.annotation.Table (the library is not served by any
// reachable registry). Written from the callers: only the name element is used.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a Model class as a stored table. Without a name, the simple class name is used.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
    /**
     * Optional here; ActiveAndroid's Table requires name and adds an id element.
     */
    String name() default "";
}
