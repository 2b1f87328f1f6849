/*
 * Resolves the logged-in Jira user and checks system-admin rights: getLoggedInUser reads the user
 * from the Jira authentication context, and userIsSystemAdmin builds on it by asking the injected
 * UserManager, using the username.
 */
package com.adobe.xd.service.impl;

import com.adobe.xd.service.SecurityService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.sal.api.user.UserManager;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SecurityServiceImpl implements SecurityService
{
    @JiraImport
    private final UserManager userManager;

    @Autowired
    public SecurityServiceImpl(UserManager userManager)
    {
        this.userManager = userManager;
    }

    @Override
    public Optional<ApplicationUser> getLoggedInUser()
    {
        JiraAuthenticationContext authenticationContext = ComponentAccessor.getJiraAuthenticationContext();

        // Yields an empty Optional both when no authentication context is available and when no
        // user is logged in.
        return authenticationContext!=null? Optional.ofNullable(authenticationContext.getLoggedInUser()):Optional.empty();
    }

    @Override
    public boolean userIsSystemAdmin() throws SecurityException
    {
        // With no logged-in user, this throws SecurityException instead of returning false.
        ApplicationUser applicationUser = getLoggedInUser().orElseThrow(()-> new SecurityException("No authenticated user was found"));

        return userManager.isSystemAdmin(applicationUser.getUsername());
    }
}
