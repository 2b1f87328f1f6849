/*
 * Maps the two kinds of protected XD links to the labels shown for prototypes and design specs,
 * and to the auth type reported to the client.
 */
package com.adobe.xd.utils;

public enum LinkMetadata {
    XD_PRIVATE_LINK_METADATA("Private prototype", "Private design specs", "bearer"),
    XD_PASSWORD_LINK_METADATA("Password-protected prototype", "Password-protected design specs", "basic");

    /**
     * The name argument is stored as the prototype label, and design is stored as the specs label.
     */
    LinkMetadata(String name, String design, String authType) {
        prototypeMsg = name;
        designMsg = design;
        this.authType = authType;
    }
    private final String prototypeMsg;
    private final String designMsg;
    private final String authType;

    public String getPrototypeMsg() {
        return prototypeMsg;
    }
    public String getDesignMsg() {
        return designMsg;
    }
    public String getAuthType() {
        return authType;
    }
}
