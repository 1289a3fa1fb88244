// Stand-in for the server's security environment.
package com.e1c.chassis.http;

/**
 * Security environment of an authenticated client.
 */
public class SecurityEnvironment {
}
