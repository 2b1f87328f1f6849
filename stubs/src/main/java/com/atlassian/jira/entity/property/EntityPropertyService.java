// Stand-in for Jira's API, written for this plugin: only the members that the plugin and the stand-in host call.
package com.atlassian.jira.entity.property;

import io.atlassian.fugue.Option;

public interface EntityPropertyService {
    class PropertyResult {
        private final Option<EntityProperty> entityProperty;

        public PropertyResult(Option<EntityProperty> entityProperty) {
            this.entityProperty = entityProperty;
        }

        public Option<EntityProperty> getEntityProperty() {
            return entityProperty;
        }
    }
}
