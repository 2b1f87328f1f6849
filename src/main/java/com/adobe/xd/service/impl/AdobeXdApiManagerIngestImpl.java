/*
 * Sends analytics events to the ingest endpoint: notify assembles one event as a JSON string by
 * concatenation, and sendData posts it with the API key header and returns the response body. The
 * event's fields come from the IngestEventConstants value, the optional content object and link,
 * the current user's identifiers and time zone, the plugin version, and the browser user agent set
 * earlier through setUserAgent. Failures are logged rather than thrown.
 */
package com.adobe.xd.service.impl;

import com.adobe.xd.PluginConfiguration;
import com.adobe.xd.service.AdobeXdApiManager;
import com.adobe.xd.utils.AppUtils;
import com.adobe.xd.utils.IngestEventConstants;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.google.common.base.Strings;

import eu.bitwalker.useragentutils.UserAgent;

import java.io.IOException;
import java.nio.charset.UnsupportedCharsetException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Class AdobeXdApiManagerIngestImpl is reposnsible for executing Adobe API requests and creating HttpResponse objects.
 */
@Component
public class AdobeXdApiManagerIngestImpl implements AdobeXdApiManager {

	private static final Logger log = LoggerFactory.getLogger(AdobeXdApiManagerIngestImpl.class);
	/**
	 * Set through setUserAgent before notify is called; operationSystem parses it to fill the
	 * source OS fields.
	 */
	private String userAgent;

	private String sendData(String data) {
		final HttpPost post = new HttpPost(url);
		post.addHeader("Content-Type", "application/json");
		post.addHeader("x-api-key", apikey);

		try {
			post.setEntity(new StringEntity(data, "UTF-8"));
		} catch (UnsupportedCharsetException ex) {
			log.error("Troubles setting data in ingestion servlet", ex);
		}

		// Stays empty if the request throws, so callers get an empty string on I/O failure; a
		// response with no entity yields the literal text empty.
		String responseJson = "";
		HttpResponse response = null;
		try {
			response = client.execute(post);
			responseJson = getResponseMessage(response);
		} catch (IOException e) {
			log.error("Ingest request failed", e);
		}
		// A missing response is logged as status 400; a non-200 status is only logged, and the
		// body is still returned.
		int statusCode = response == null ? HttpStatus.SC_BAD_REQUEST : response.getStatusLine().getStatusCode();
		if (statusCode != HttpStatus.SC_OK) {
			log.error("POST ingest failed with status code" + statusCode + responseJson);
		}
		return responseJson;
	}

	@Override
	public String notify(IngestEventConstants event, JSONObject content, String link, boolean isFailure) {
		// Each helper fragment starts by closing the previous value's quote and opening the next
		// key, leaving its own value open; the final literal closes the last value and the JSON
		// structure. Optional fragments return an empty string, so their keys are simply absent.
		final String eventJson = "{\"events\":[{\"project\":\"".concat("jira-svr-service")
				.concat("\",\"environment\":\"").concat("prod").concat("\",\"time\":\"")
				.concat(getTime()).concat("\",\"ingesttype\":\"").concat("dunamis")
				.concat("\",\"data\":{\"event.category\" : \"WEB\",\"event.workflow\":\"").concat(event.getWorkflow())
				.concat("\",\"event.type\":\"").concat(event.getType()).concat("\",\"event.subtype\":\"")
				.concat(event.getSubtype()).concat(getErrorDescription(isFailure, event))
				.concat("\",\"event.value\":\"").concat(event.getValue()).concat("\",\"event.guid\":\"")
				.concat(UUID.randomUUID().toString()).concat(getDeviceGuid()).concat(operationSystem())
				.concat(getClientId()).concat(getNameAndVersion())
				.concat(content == null ? "" : getContent(content, getCategory(link))).concat("\"}}]}");
		log.debug("Ingest event data: " + eventJson);
		return sendData(eventJson);
	}

	private String getErrorDescription(boolean isFailure, IngestEventConstants event){
		return  isFailure ? "\",\"event.error_type\":\"".concat(event.getError_type())
				.concat("\",\"event.error_desc\":\"").concat(event.getError_desc()) : "";
	}

	private String getCategory(String link){
		String linkType = "";
		String category = link.split("/")[3].trim();
		switch (category){
			case "spec":
				linkType = "spec";
				break;
			case "prototype":
				linkType = "prototype";
				break;
			case "view":
				linkType = "prototype";
				break;
			default:
				// An unknown category leaves the type empty, so content.category is sent as an
				// empty value.
				log.warn("Error during getting linktype form the link");
				break;
		}
		return linkType;
	}

	private String getContent(JSONObject content, String category){
		String contentResult= "";
		try {
			contentResult = "\",\"content.id\":\"".concat(content.getString("contentID"))
					.concat("\",\"content.type\":\"").concat(content.getString("contentType"))
					.concat(content.has("action") ? "\",\"content.action\":\"" + content.getString("action") :"")
					.concat("\",\"content.category\":\"").concat(category);
		} catch (JSONException e) {
			// If contentID or contentType is missing, the whole content fragment is dropped and
			// the event is sent without content fields.
			log.info("Content was not properly sent during ingest action");
		}

		return contentResult;
	}
	private String getTime(){
		// 2019-09-03T20:08:35.364+0000
		Instant nowUtc = Instant.now();
		TimeZone userTimeZone = PluginConfiguration.getUserTimeZone();
		// The timestamp uses the user's time zone, and the Z pattern prints the offset in the form
		// +hhmm.
		ZoneId zoneId = ZoneId.of(userTimeZone.getID());
		ZonedDateTime zonedTime = ZonedDateTime.ofInstant(nowUtc, zoneId);
		return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(zonedTime);
	}

	private String getNameAndVersion(){
		return  "\",\"source.name\":\"".concat(AppUtils.getName())
				.concat("\",\"source.version\":\"").concat(PluginConfiguration.getJiraPlugin().getPluginInformation().getVersion());
	}

	private String operationSystem(){
		UserAgent uAgent = UserAgent.parseUserAgentString(this.userAgent);
		String platform = Strings.nullToEmpty(uAgent.getOperatingSystem().getName());
		String responsePlatform = "Web";
		// The checks run in order, so a name containing both Windows and Mac gives Win, a name
		// with only Chrome gives ChromeOS, and anything unmatched stays Web.
		if (platform.contains("Windows")){
			responsePlatform  = "Win";
		}else if (platform.contains("Mac")){
			responsePlatform  = "Mac";
		}else if (platform.contains("Linux")){
			responsePlatform  = "Linux";
		}else if (platform.contains("Chrome")){
			responsePlatform = "ChromeOS";
		}
		return "\",\"source.os\":\"".concat(platform).concat("\",\"source.platform\":\"").concat(responsePlatform);
	}

	private String getClientId(){
		// The client ID and device GUID fragments both depend on the static isUserPresent flag,
		// and both are omitted when no user is present.
		return  (PluginConfiguration.isUserPresent)? "\",\"source.client_id\":\"" + PluginConfiguration.getAaid() : "";
	}

	private String getDeviceGuid(){
		return  (PluginConfiguration.isUserPresent)? "\",\"event.device_guid\":\"" + PluginConfiguration.getUserId() : "";
	}

	private String getResponseMessage(HttpResponse response){
		String responseString = "empty";
		HttpEntity entity = response.getEntity();
		// Logs any x-request-id response headers at debug level.
		log.debug("Response ID" + Arrays.toString(response.getHeaders("x-request-id")));
		if (entity != null) {
			try {
				responseString = EntityUtils.toString(entity, "UTF-8");
			} catch (IOException e) {
				log.warn("Could not parse response string with exception message: " + e.getMessage());
			}
		}
		return responseString;
	}

	public void setUserAgent(String userAgent) {

		this.userAgent = userAgent;
	}
}
