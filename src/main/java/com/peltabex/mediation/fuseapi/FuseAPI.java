/*
 * Holds the shared static state that FuseSDK.startSession writes. It also looks up per-zone
 * provider lists in the waterfalls.json resource that sits beside this class.
 */
package com.peltabex.mediation.fuseapi;

import android.app.Activity;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FuseAPI {
	public static Activity mainActivity;
	public static boolean _sessionStarted;

	// Provider names of the zone's waterfall, in order, from waterfalls.json; null for an unknown zone
	public static List<String> _getProvidersInWaterfall(String zoneID) {
		// The resource is read again on every call. A missing resource or malformed JSON surfaces
		// as IllegalStateException, never as null.
		try (InputStream in = FuseAPI.class.getResourceAsStream("waterfalls.json")) {
			JSONArray providers = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).optJSONArray(zoneID);
			// optJSONArray gives null both for an absent zone key and for a key whose value is not
			// an array.
			if (providers == null) {
				return null;
			}
			List<String> names = new ArrayList<String>();
			for (int i = 0; i < providers.length(); i++) {
				names.add(providers.getString(i));
			}
			return names;
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read waterfalls.json", e);
		}
	}
}
