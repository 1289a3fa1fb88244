// Stand-in for the annotation of the module com.e1c.annotations.
package com.e1c.annotations;

import java.lang.annotation.Documented;

/**
 * The annotated element is never null.
 */
@Documented
public @interface Nonnull {
}
