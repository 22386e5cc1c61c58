package com.peltabex.mediation.debug;

import com.peltabex.mediation.FuseSDKListener;

// Hands each SDK callback to the bridge's log as one JSON object
public class FuseBridgeSDKListener implements FuseSDKListener {
	private final FuseBridgeHandler bridge;

	public FuseBridgeSDKListener(FuseBridgeHandler bridge) {
		this.bridge = bridge;
	}

	@Override
	public void sessionStartReceived() {
		bridge.logCallback("{ \"callback\":\"sessionStartReceived\" }");
	}
}
