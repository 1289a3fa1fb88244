/**
 * Makes parameters in this package non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.e1c.chassis.http.utils.security;

import com.e1c.annotations.ParametersAreNonnullByDefault;
