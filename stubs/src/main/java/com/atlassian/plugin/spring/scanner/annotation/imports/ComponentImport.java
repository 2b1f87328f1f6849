// Stand-in for Jira's API, written for this plugin: only the members that the plugin and the stand-in host call.
package com.atlassian.plugin.spring.scanner.annotation.imports;

public @interface ComponentImport {
}
