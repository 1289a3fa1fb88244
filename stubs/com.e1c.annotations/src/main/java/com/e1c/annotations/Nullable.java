// Stand-in for the annotation of the module com.e1c.annotations.
package com.e1c.annotations;

import java.lang.annotation.Documented;

/**
 * The annotated element may be null.
 */
@Documented
public @interface Nullable {
}
