// Stand-in for the annotation of the module com.e1c.g5i18n.
package com.e1c.g5.i18n;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The default text of a message, a {@link java.text.MessageFormat} pattern.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DefaultString {
    /**
     * @return message pattern
     */
    String value();
}
