/*
 * Holds the role name strings for users and admins; cannot be instantiated.
 */
package org.jalrenor.security.common;

public class AuthorizationRoles {
    private AuthorizationRoles() {
    }

    public static final String ROLE_USER = "user";
    public static final String ROLE_ADMIN = "admin";
}
