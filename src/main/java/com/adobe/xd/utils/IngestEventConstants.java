/*
 * Fixed catalogue of UI events that can be ingested, each carrying six strings: workflow, event
 * type, subtype, error type, error description and value. IngestionServlet picks a constant by
 * comparing its name to the event name in the request, then passes it to the ingest manager, which
 * can read the strings through the getters.
 */
package com.adobe.xd.utils;

public enum IngestEventConstants {
    /**
     * The constant names are part of the request format: IngestionServlet matches them exactly, so
     * after a rename, requests that send the old name resolve to a null event.
     */
    ATTACH_LINK("Share Link", "input", "attach", "string", "share-failure", "attach-link"),
    FILL_DESCRIPTION("Card Interaction", "input", "fill-description", "string", "description-save-failed", "fill-description"),
    VIEW_XD_LINK("Open Link", "click", "view-link", "string", "open-url-failed", "open-xd-link"),
    REMOVE_LINK("Remove Link", "click", "remove-link", "string", "remove-link-failed", "remove-xd-link"),
    CONFIGURE_PROJECTS("Configure Projects", "click", "configure", "string", "configure-failure", "configure-project"),
    INSTALL_PLUGIN("Install", "click", "install", "string", "install-failure", "plugin-install"),
    UNINSTALL_PLUGIN("Uninstall", "click", "uninstall", "string", "uninstall-failure", "plugin-uninstall"),
    LEARN_MORE("Learn More", "click", "learn more", "string", "learn-more-open-failure", "learn-more"),
    MOUSE_OVER("Addon Interaction", "mouseover", "enter", "string", "interaction-failed", "mouse-over-content");

    /**
     * Arguments are positional, so swapping two of them, such as the error description and the
     * value, changes what is reported without any compile error.
     */
    IngestEventConstants(String workflow, String type, String subtype, String error_type, String error_desc, String value) {
        this.workflow = workflow;
        this.type = type;
        this.subtype = subtype;
        this.error_type = error_type;
        this.error_desc = error_desc;
        this.value = value;
    }

    private final String workflow;
    private final String type;
    private final String subtype;
    private final String error_type;
    private final String error_desc;
    private final String value;

    public String getWorkflow() {
        return workflow;
    }

    public String getType() {
        return type;
    }

    public String getSubtype() {
        return subtype;
    }

    public String getError_type() {
        return error_type;
    }

    public String getError_desc() {
        return error_desc;
    }
    public String getValue() {
        return value;
    }
}
