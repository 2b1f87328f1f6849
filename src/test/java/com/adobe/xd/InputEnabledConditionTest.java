/*
 * Checks which source decides whether the input panel shows. The tests expect a project property,
 * when one is stored, to win over the condition's init params, and the "value" param to decide
 * only when nothing is stored. Each case builds a fresh condition around a property service that
 * always answers the same stored value.
 */
package com.adobe.xd;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.xd.condition.InputEnabledCondition;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.entity.property.EntityPropertyService.PropertyResult;
import com.atlassian.jira.project.Project;

import io.atlassian.fugue.Option;

import java.util.Map;

import org.junit.jupiter.api.Test;

class InputEnabledConditionTest {

    private static boolean shouldDisplay(String storedValue, String paramValue) {
        // Option.option gives none for a null storedValue, so passing null here means no property
        // is stored.
        Option<EntityProperty> stored = Option.option(storedValue).map(value -> new EntityProperty() {
            @Override
            public String getKey() {
                return "configSetting";
            }

            @Override
            public String getValue() {
                return value;
            }
        });
        // The lambda ignores the user, project key and property key, so any lookup the condition
        // makes gets this one result.
        InputEnabledCondition condition = new InputEnabledCondition((user, projectKey, propertyKey) -> new PropertyResult(stored));
        condition.init(Map.of("propertyKey", "configSetting", "value", paramValue));
        // Project has the single method getKey, so a lambda can be the project that the condition
        // reads from the context.
        Project project = () -> "P";
        return condition.shouldDisplay(Map.of("project", project));
    }

    @Test
    void aStoredPropertyDecidesOverTheParams() {
        assertTrue(shouldDisplay("true", "false"));
        assertFalse(shouldDisplay("false", "true"));
        // A stored JSON object, not only the bare word true, is expected to enable the panel.
        assertTrue(shouldDisplay("{\"enabled\":true}", "false"));
    }

    @Test
    void withoutAStoredPropertyTheParamsDecide() {
        assertTrue(shouldDisplay(null, "true"));
        assertFalse(shouldDisplay(null, "false"));
    }
}
