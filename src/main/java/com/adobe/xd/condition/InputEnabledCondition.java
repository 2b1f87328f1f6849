/*
 * Decides whether a web fragment is shown for the project in the render context by reading that
 * project's "configSetting" property as the logged-in user. A small Nashorn script function pulls
 * the stored property out of the lookup result. When a property is stored, its key and value
 * decide; otherwise the condition's init parameters propertyKey and value decide. A script
 * evaluation failure makes the fragment show.
 */
package com.adobe.xd.condition;

import com.atlassian.jira.bc.project.property.ProjectPropertyService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.entity.property.EntityPropertyService;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Scanned
public class InputEnabledCondition implements Condition {

	private final static Logger log = LoggerFactory.getLogger(InputEnabledCondition.class);
	/**
	 * Set by init from the module's parameters and read only as the fallback at the end of
	 * shouldDisplay.
	 */
	private Map<String, String> params;

	@JiraImport
	private final ProjectPropertyService projectPropertyService;

	@Autowired
	public InputEnabledCondition(ProjectPropertyService projectPropertyService) {
		this.projectPropertyService = projectPropertyService;
	}

	@Override
	public void init(Map<String, String> params) throws PluginParseException {
		this.params = params;
	}

	@Override
	public boolean shouldDisplay(Map<String, Object> context) {
		// Acquire project and user
		Project project = (Project) context.get("project");
		JiraAuthenticationContext authenticationContext = ComponentAccessor.getJiraAuthenticationContext();
		// Without an authentication context the property lookup runs with a null user.
		ApplicationUser user = authenticationContext != null ? authenticationContext.getLoggedInUser() : null;

		// Obtain  property from project page
		EntityPropertyService.PropertyResult result = projectPropertyService.getProperty(user, project.getKey(), "configSetting");

		//JavaScript parameter handler
		ScriptEngineManager manager = new ScriptEngineManager();
		ScriptEngine engine = manager.getEngineByName("nashorn");
		Object storedProperty;
		try {
			//JavaScript function initializer
			engine.eval("var getStoredProperty = function(result) { return result.getEntityProperty().getOrNull()};");
			Invocable invocable = (Invocable) engine;
			storedProperty = invocable.invokeFunction("getStoredProperty", result);
		}
		//Handling of script evaluation failures
		catch (ScriptException |NoSuchMethodException e) {
			log.info("Troubles during reading project Property - " + e.getMessage());
			e.printStackTrace();
			// On evaluation or lookup failure the condition errs toward showing the fragment.
			return true;
		}

		if(storedProperty != null) {
			EntityProperty property = (EntityProperty) storedProperty;
			// This is a substring test: a stored value such as {"enabled":"true"} passes, as does
			// any other value containing the text true.
			return property.getKey().equals("configSetting") && property.getValue().contains("true");
		}

		// Reached only when nothing is stored; for example, the params propertyKey=configSetting
		// and value=true show the fragment.
		return params.get("propertyKey").equals("configSetting") && params.get("value").equals("true");
	}
}
