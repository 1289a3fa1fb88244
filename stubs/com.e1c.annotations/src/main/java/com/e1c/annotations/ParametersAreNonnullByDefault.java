// Stand-in for the annotation of the module com.e1c.annotations.
package com.e1c.annotations;

import java.lang.annotation.Documented;

/**
 * Parameters in the annotated scope are non-null unless marked {@link Nullable}.
 */
@Documented
public @interface ParametersAreNonnullByDefault {
}
