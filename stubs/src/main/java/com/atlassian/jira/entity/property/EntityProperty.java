// Stand-in for Jira's API, written for this plugin: only the members that the plugin and the stand-in host call.
package com.atlassian.jira.entity.property;

public interface EntityProperty {
    String getKey();

    String getValue();
}
