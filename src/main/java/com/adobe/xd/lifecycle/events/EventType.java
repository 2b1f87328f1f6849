/*
 * Names the two plugin lifecycle events, installed and uninstalled, as enum constants.
 */
package com.adobe.xd.lifecycle.events;

public enum EventType {
    installed,
    uninstalled
}
