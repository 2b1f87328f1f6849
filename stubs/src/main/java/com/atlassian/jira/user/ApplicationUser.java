// Stand-in for Jira's API, written for this plugin: only the members that the plugin and the stand-in host call.
package com.atlassian.jira.user;

public interface ApplicationUser {
    Long getId();

    String getKey();

    String getUsername();

    String getDisplayName();
}
