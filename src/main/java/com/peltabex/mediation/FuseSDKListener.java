/*
 * Callback the SDK invokes once startSession has accepted an app ID.
 */
package com.peltabex.mediation;

public interface FuseSDKListener {
	void sessionStartReceived();
}
