/**
 * Parameters of this package are non-null unless marked Nullable, which is why nullable ones carry
 * that annotation.
 */
@ParametersAreNonnullByDefault
package com.e1c.chassis.http.utils;

import com.e1c.annotations.ParametersAreNonnullByDefault;
