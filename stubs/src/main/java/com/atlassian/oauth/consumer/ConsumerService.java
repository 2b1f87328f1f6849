// Stand-in for Jira's API, written for this plugin: only the members that the plugin and the stand-in host call.
package com.atlassian.oauth.consumer;

import com.atlassian.oauth.Consumer;

public interface ConsumerService {
    Consumer getConsumer();
}
