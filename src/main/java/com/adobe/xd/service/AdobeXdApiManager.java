package com.adobe.xd.service;

import com.adobe.xd.utils.AppUtils;
import com.adobe.xd.utils.IngestEventConstants;
import com.atlassian.jira.util.json.JSONObject;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Class AdobeXdApiManager is reposnsible for executing Adobe API requests and creating HttpResponse objects.
 */
public interface AdobeXdApiManager
{
    /**
     * Interface fields are implicitly static final and are read once, when the interface is
     * initialised. Every implementation shares this one client.
     */
    public static final String url = AppUtils.getIngestUrl();
    public static final String apikey = AppUtils.getIngestApiKey();
    public static final HttpClient client = HttpClientBuilder.create().build();
    /**
     * Notify about issue update with specific action type
     * @param eventType event type
     * @param id xd prototype id
     * @param link xd prototype link
     * @param isFailure was there in all succesfull? Use false in this case
     * @return string response or empty string in failure
     */
    public String notify(IngestEventConstants eventType, JSONObject id, String link, boolean isFailure);
}
