package com.adobe.xd.service;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Optional;

/**
 * Lookup of the current user. Callers of userIsSystemAdmin must be ready for SecurityException on
 * anonymous requests.
 */
public interface SecurityService
{
    /**
     * Returns a non-empty optional containing the found logged in user, if any otherwise an empty optional
     * is returned instead
     * @return a non-empty optional containing the found logged in user, if any otherwise an empty optional
     * is returned
     */
    Optional<ApplicationUser> getLoggedInUser();

    /**
     * Returns true or false, based of whether the logged in user is or is not a system admin respectively.
     * @return true or false, based of whether the logged in user is or is not a system admin respectively.
     * @throws SecurityException if System admin check fails due to no user even being logged in.
     */
    boolean userIsSystemAdmin() throws SecurityException;
}
