package com.miui.networkassistant.model;

/**
 * Whether an app may use a network (mobile, Wi-Fi, or mobile while roaming abroad).
 */
public enum FirewallRule {
    Allow, Restrict
}
