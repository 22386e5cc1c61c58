/*
 * Takes an environment, then named or data-encoded calls, returning string answers.
 */
package com.peltabex.mediation;

public interface BridgeHandler {
	void setEnv(String env);

	String genericCallParam(String command, String params);

	String genericCallData(String callData);
}
