// Stand-in for the annotation of the module com.e1c.g5i18n.
package com.e1c.g5.i18n;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks an interface of localizable messages.
 */
@Documented
@Target(ElementType.TYPE)
public @interface Localizable {
}
