/*
 * Drives the debug bridge end to end through BridgeExample.send and checks both the exact answer
 * strings and the FuseLog history each call leaves. Each test first resets the SDK, because the
 * session flag, activity, listener and log buffer are statics shared across tests. Answers are a
 * status and text: 200 OK, 592 for an unknown call, 593 for reflection failures, 597 for bad
 * parameters and 599 for bad JSON.
 */
package com.peltabex.mediation.debug;

import static com.peltabex.mediation.debug.BridgeExample.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.peltabex.mediation.FuseSDK;
import com.peltabex.mediation.fuseapi.FuseAPI;
import com.peltabex.mediation.im.commons.core.utilities.info.a;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.Gender;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FuseBridgeHandlerTest {
	private static final String TRUE = "200 OK:{ \"result\" : { \"java.lang.Boolean\":true} }";
	private static final String GENDER = "{\"type\":\"Gender\",\"value\":\"FEMALE\"}";
	private final FuseBridgeHandler bridge = new FuseBridgeHandler();

	/**
	 * Without this reset, a session started in one test would let another test's custom events
	 * through.
	 */
	@Before
	public void resetSdk() {
		FuseAPI._sessionStarted = false;
		FuseAPI.mainActivity = null;
		FuseSDK.setListener(null);
		FuseLog.clearBuffer();
	}

	private void startSession(String appID) {
		FuseSDK.startSession(appID, Robolectric.buildActivity(Activity.class).setup().get());
	}

	private String call(String commandJson, String parameter) throws Exception {
		return send(bridge, "{" + commandJson + ",\"parameters\":[" + parameter + "]}");
	}

	@Test
	public void callParamRunsTheNamedCall() throws Exception {
		startSession("app");
		// The expected log line shows "3,7" split on the comma into two arguments of a
		// registerCustomEvent overload.
		assertEquals(TRUE, send(bridge, "registerCustomEvent 3,7"));
		assertTrue(Arrays.asList(FuseLog.getLogHistory()).contains("i,FuseSDK,Custom event 3: 7"));
	}

	@Test
	public void callParamErrors() throws Exception {
		assertTrue(send(bridge, "noSuchCall 1").startsWith("592 Method not found:noSuchCall"));
		// "abc" cannot become an int, which gives 597 rather than 592.
		assertTrue(send(bridge, "registerCustomEvent abc,7").startsWith("597 Parameter construct error:"));
		assertTrue(send(bridge, "?NoSuchCommand").startsWith("592 "));
	}

	@Test
	public void callDataBuildsEnumsAndObjects() throws Exception {
		// commandID is the method's position in getDeclaredMethods(). Java leaves that order
		// unspecified, so the test computes the ID instead of hardcoding it.
		int genderID = Arrays.asList(FuseSDK.class.getDeclaredMethods()).indexOf(
				FuseSDK.class.getDeclaredMethod("registerGender", Gender.class));
		assertEquals("200 OK:{ \"result\" : { \"Null\":\"\" } }", call("\"commandID\":" + genderID, GENDER));
		// The purchase is built by matching constructorTypes to the four-argument constructor and
		// passing values in order.
		assertTrue(call("\"commandName\":\"registerInAppPurchase\"", "{\"type\":\"VerifiedPurchase\",\"value\":{"
				+ "\"constructorTypes\":[\"String\",\"String\",\"double\",\"String\"],\"values\":[\"gems\",\"o-1\",0.99,\"USD\"]}}")
				.startsWith("200 "));
		assertEquals(Arrays.asList("i,FuseSDK,Gender: FEMALE", "i,FuseSDK,In-app purchase: product gems, order o-1, 0.99 USD"),
				Arrays.asList(FuseLog.getLogHistory()));
	}

	@Test
	public void callDataErrors() throws Exception {
		assertTrue(send(bridge, "{\"commandName\":").startsWith("599 "));
		// A well-formed command without a parameters array is still reported as a 599 parse error.
		assertEquals("599 JSON Parse Error:No parameters specified", send(bridge, "{\"commandName\":\"registerGender\"}"));
		// ROBOT is not a Gender constant, so enum creation fails with 593.
		assertTrue(call("\"commandName\":\"registerGender\"", GENDER.replace("FEMALE", "ROBOT")).startsWith("593 Reflection error:Could not create Enum"));
		// 99 is beyond the few methods FuseSDK declares, so lookup by ID fails with 593.
		assertTrue(call("\"commandID\":99", GENDER).startsWith("593 "));
		// The map and list are built from genericTypes and insertFunc. FuseSDK has no
		// registerEvent, so the answer ends by echoing the signature it sought and the built
		// arguments.
		String map = "{\"type\":\"HashMap\",\"value\":{\"genericTypes\":[\"String\",\"int\"],\"insertFunc\":\"put\",\"values\":{\"level\":3}}}";
		String list = "{\"type\":\"ArrayList\",\"value\":{\"genericTypes\":[\"String\"],\"insertFunc\":\"add\",\"values\":[\"a\",\"b\"]}}";
		assertTrue(call("\"commandName\":\"registerEvent\"", map + "," + list)
				.endsWith("registerEvent( java.util.HashMap java.util.ArrayList )\nAttempting to call method with parameters: ( {level=3} [a, b] )"));
	}

	@Test
	public void listsCallsAndInternalCommands() throws Exception {
		// "?" alone lists each FuseSDK call by signature and then the internal commands, with
		// ?GetLogs last.
		String list = send(bridge, "?");
		assertTrue(list.contains("\nboolean registerCustomEvent(int, int)\n"));
		assertTrue(list.contains("void startSession(java.lang.String, android.app.Activity)\n"));
		assertTrue(list.endsWith("?GetLogs //Return the log buffer\n"));
	}

	@Test
	public void ambiguousOverloadsAndSessionRules() throws Exception {
		// The Ambiguous form names the int overload. Before any session FuseSDK drops the event,
		// so the answer is false with no result wrapper.
		assertEquals("200 OK:{ \"java.lang.Boolean\":false}", send(bridge, "?Ambiguous:RegisterCustomEventInt 3,7"));
		startSession("");
		assertEquals("200 OK:{ \"java.lang.Boolean\":false}", send(bridge, "?HasSessionStarted"));
		startSession("app");
		assertEquals("200 OK:{ \"java.lang.Boolean\":true}", send(bridge, "?HasSessionStarted"));
		assertEquals("200 OK:{ \"java.lang.Boolean\":true}", send(bridge, "?Ambiguous:RegisterCustomEventString 4,level up"));
		assertEquals(Arrays.asList("w,FuseSDK,Custom event 3 dropped: session not started", "e,FuseSDK,No app ID: session not started",
				"i,FuseSDK,Session started for app app", "i,FuseSDK,Custom event 4: level up"), Arrays.asList(FuseLog.getLogHistory()));
	}

	@Test
	public void configuresInMobi() throws Exception {
		// Four comma-separated values fill a's four static fields in order.
		assertEquals("200 OK:{ \"Null\":\"\" }", send(bridge, "?Provider:ConfigureInMobi com.example.game,Game,com.android.vending,1.2"));
		// With only one value, just packageName changes; the other fields keep the previous call's
		// values.
		send(bridge, "?Provider:ConfigureInMobi com.example.other");
		assertEquals(Arrays.asList("com.example.other", "Game", "com.android.vending", "1.2"),
				Arrays.asList(a.packageName, a.packageLoadLabel, a.installerPackageName, a.version));
	}

	@Test
	public void orientationAndWaterfalls() throws Exception {
		startSession("app");
		assertEquals("200 OK:{ \"java.lang.Integer\":0}", send(bridge, "?GetOrientation"));
		// The rewarded list comes from waterfalls.json; an unknown zone yields null and so a Null
		// answer.
		assertEquals("200 OK:{ \"java.util.ArrayList\":[\"AppLovin\",\"InMobi\"]}", send(bridge, "?GetWaterfall rewarded"));
		assertEquals("200 OK:{ \"Null\":\"\" }", send(bridge, "?GetWaterfall nowhere"));
	}

	@Test
	public void logsCallbacks() throws Exception {
		// Sent before startSession so that the session callback is recorded.
		send(bridge, "?StealCallbacks");
		startSession("app");
		assertEquals("200 OK:{ \"Callbacks\":[ { \"callback\":\"sessionStartReceived\" } ] }", send(bridge, "?GetCallbacks"));
		// With an argument, callbacks come back joined by it instead of wrapped in a Callbacks
		// array.
		assertEquals("200 OK:{ \"callback\":\"sessionStartReceived\" }", send(bridge, "?GetCallbacks |"));
		send(bridge, "?ClearCallbacks");
		assertEquals("200 OK:{ \"Callbacks\":[  ] }", send(bridge, "?GetCallbacks"));
	}

	@Test
	public void showsLogsAsJsonOrHtml() throws Exception {
		// Sent before any session, so it is dropped with a warning.
		send(bridge, "registerCustomEvent 3,7");
		startSession("");
		assertEquals("200 OK:{ \"Logs\":[ \"w,FuseSDK,Custom event 3 dropped: session not started\" , \"e,FuseSDK,No app ID: session not started\" ] }",
				send(bridge, "?GetLogs"));
		// Any argument switches to HTML. w entries are blue, e entries are red and i entries have
		// no colour.
		assertEquals("200 OK:<p style=\"color:blue\"><b><kbd>FuseSDK: </kbd>Custom event 3 dropped: session not started</b></p>"
				+ "<p style=\"color:red\"><b><kbd>FuseSDK: </kbd>No app ID: session not started</b></p>", send(bridge, "?GetLogs <br>"));
		send(bridge, "?ClearLogs");
		assertEquals("200 OK:{ \"Logs\":[  ] }", send(bridge, "?GetLogs"));
		// The expected output shows one layer of &amp; removed: R&amp;amp;D becomes R&amp;D.
		startSession("R&amp;amp;D");
		assertEquals("200 OK:<p ><b><kbd>FuseSDK: </kbd>Session started for app R&amp;D</b></p>", send(bridge, "?GetLogs <br>"));
	}
}
