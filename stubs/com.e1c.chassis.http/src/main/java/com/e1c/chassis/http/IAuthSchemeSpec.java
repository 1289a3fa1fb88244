// Stand-in for the server's authentication scheme spec.
package com.e1c.chassis.http;

/**
 * Authentication scheme spec.
 */
public interface IAuthSchemeSpec {
    /**
     * @return scheme name
     */
    String getName();

    /**
     * @return realm, may be null
     */
    String getRealm();

    /**
     * @return order of the scheme among others
     */
    int getOrder();
}
