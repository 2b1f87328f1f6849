// Stand-in for Jira's API, written for this plugin: only the members that the plugin and the stand-in host call.
package com.atlassian.jira.component;

import com.atlassian.jira.security.JiraAuthenticationContext;

public final class ComponentAccessor {
    private static JiraAuthenticationContext jiraAuthenticationContext;

    private ComponentAccessor() {}

    /** Called by the host when it starts. */
    public static void initialise(JiraAuthenticationContext authenticationContext) {
        jiraAuthenticationContext = authenticationContext;
    }

    public static JiraAuthenticationContext getJiraAuthenticationContext() {
        return jiraAuthenticationContext;
    }
}
