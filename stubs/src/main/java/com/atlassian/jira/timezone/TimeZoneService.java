// Stand-in for Jira's API, written for this plugin: only the members that the plugin and the stand-in host call.
package com.atlassian.jira.timezone;

import com.atlassian.jira.bc.JiraServiceContext;

public interface TimeZoneService {
    TimeZoneInfo getDefaultTimeZoneInfo(JiraServiceContext serviceContext);

    TimeZoneInfo getUserTimeZoneInfo(JiraServiceContext serviceContext);
}
