// Stand-in for Jira's API, written for this plugin: only the members that the plugin and the stand-in host call.
package com.atlassian.jira.bc.project.property;

import com.atlassian.jira.entity.property.EntityPropertyService;
import com.atlassian.jira.user.ApplicationUser;

public interface ProjectPropertyService {
    EntityPropertyService.PropertyResult getProperty(ApplicationUser user, String projectKey, String propertyKey);
}
