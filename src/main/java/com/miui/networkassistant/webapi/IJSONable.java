/*
 * Contract for objects that round-trip through JSON: parseJson reports success, and toJson
 * serializes.
 */
package com.miui.networkassistant.webapi;

public interface IJSONable {
	boolean parseJson(String json);
	String toJson();
}
