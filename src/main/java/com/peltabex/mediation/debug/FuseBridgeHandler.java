/*
 * Exposes the static methods of FuseSDK to string-based callers: a method is resolved either by
 * name from a comma-separated argument string or by name or declared-method index from a JSON
 * request, and its arguments are built by reflection. Commands starting with '?' are handled
 * locally instead, covering debug queries, callback capture and log dumps. Every SDK invocation is
 * posted to the main looper while the calling thread blocks on a semaphore, and the result comes
 * back through a shared keyed table. Each reply is one of the responseCodes prefixes followed by a
 * payload, which on success is a small JSON wrapper around the returned value.
 */
package com.peltabex.mediation.debug;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.WindowManager;

import com.peltabex.mediation.BridgeHandler;
import com.peltabex.mediation.FuseSDK;
import com.peltabex.mediation.fuseapi.FuseAPI;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.Gender;
import com.peltabex.mediation.util.StringUtil;
import com.peltabex.mediation.util.VerifiedPurchase;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dispatch state is per instance: the result table and its lock are shared by all concurrent
 * execute calls, and the callback log collects only what logCallback receives.
 */
public class FuseBridgeHandler implements BridgeHandler {
	/**
	 * Guards returnValues, which the main-thread runnable writes and the waiting caller reads and
	 * deletes.
	 */
	private final Semaphore arrayLock = new Semaphore(1);
	/**
	 * Holds one pending result per execute call under its random key, from the moment the runnable
	 * stores it until the caller removes it.
	 */
	private SparseArray <String> returnValues = new SparseArray<String>();
	private SecureRandom rand = new SecureRandom();
	@Override
	public void setEnv(String env) {}

	/**
	 * Resolves the first declared FuseSDK method whose name matches case-insensitively and whose
	 * parameter count equals the number of comma-separated values. Only primitive and String
	 * parameters are converted; any other parameter type is passed as null.
	 */
	@Override
	public String genericCallParam(String command, String params) {
		command = command.trim();

		// Internal commands receive the split values unconverted, as plain strings.
		if (command.charAt(0) == '?') {
			return processInternalCommand(command, (Object[]) params.split(","));
		}

		Method[] methods = FuseSDK.class.getDeclaredMethods();
		Method otherCount = null;

		for (final Method m : methods) {
			if (m.getName().equalsIgnoreCase(command)) {
				final String[] prms = params.trim().split(",");
				Class<?>[] paramTypes = m.getParameterTypes();

				// An empty params string still splits into one empty element, so a zero-argument
				// method never matches here and can only run through the fallback below. For
				// example, "getVersion" with "" gives one element against zero parameter types.
				if (paramTypes.length <= 0 || paramTypes.length != prms.length) {
					// Keeps the first name match whose count disagrees, so that an overload taking
					// no arguments can still be reached.
					otherCount = (otherCount == null) ? m : otherCount;
					continue;
				}

				Object[] parameters = new Object[paramTypes.length];
				try {
					for (int i = 0; i < paramTypes.length; i++) {

						// Primitive values are built through the wrapper's String constructor,
						// such as new Integer("42") for an int parameter. A value like "abc" fails
						// inside that constructor and surfaces as the 597 construct error.
						if (paramTypes[i].isPrimitive()) {
							Class<?> c = classForPrimitive.get(paramTypes[i]);
							parameters[i] = (c == null) ? null : c.getConstructor(String.class).newInstance(prms[i]);
						} else if (paramTypes[i].isAssignableFrom(String.class)) {
							parameters[i] = prms[i];
						} else {
							parameters[i] = null;
						}
					}
				}
				catch(IllegalArgumentException e) {
					e.printStackTrace();
					return responseCodes.get(598) + e.getMessage();
				}
				catch(InvocationTargetException e) {
					e.printStackTrace();
					return responseCodes.get(597) + e.getMessage();
				}
				catch(ExceptionInInitializerError e) {
					e.printStackTrace();
					return responseCodes.get(597) + e.getMessage();
				}
				catch(Exception e) {
					e.printStackTrace();
					return responseCodes.get(596) + e.getMessage();
				}
				// Returns after the first method whose argument count fits, so later overloads
				// with the same count are never tried.
				return execute(m, parameters);
			}
		}
		if (otherCount != null) {
			// The fallback is invoked with no arguments. A method that needs arguments therefore
			// fails inside execute with the bad-arguments code.
			return execute(otherCount);
		}
		return responseCodes.get(592) + command;
	}

	/**
	 * Expects {"commandID" or "commandName", "parameters":[{"type":..., "value":...}]}. Each entry
	 * is turned into a typed value by constructObject, and the method is then looked up by exact
	 * parameter types.
	 */
	@Override
	public String genericCallData(String callData) {

		JSONObject jData;
		int commandID;
		String commandName;
		JSONArray parameters;

		try {
			jData = new JSONObject(callData);

			commandID = jData.optInt("commandID", -1);
			commandName = jData.optString("commandName", null);
			parameters = jData.optJSONArray("parameters");
		}
		catch (JSONException e) {
			e.printStackTrace();
			return responseCodes.get(599) + e.getMessage();
		}

		// An ID of -1 is the absent marker, so at least one of the two keys must be present.
		if (commandID < 0 && commandName == null) {
			return responseCodes.get(599) + "No commandID or commandName specified";
		}

		// The parameters key is required even for calls without arguments; an empty array
		// satisfies it.
		if (parameters == null) {
			return responseCodes.get(599) + "No parameters specified";
		}

		final Class[] paramTypes = new Class[parameters.length()];
		Object[] paramValues = new Object[parameters.length()];

		for (int i = 0; i < paramTypes.length; i++) {
			JSONObject o = parameters.optJSONObject(i);
			if (o == null) {
				return responseCodes.get(599) + "Parameters array does not contain JSONObjects";
			}
			String t = o.optString("type", null);
			Object v = o.opt("value");

			if (t == null || v == null) {
				return responseCodes.get(599) + "Parameter JSONObject does not contain type and value";
			}

			Class[] outType = new Class[1];
			Object[] outValue = new Object[1];

			if (!constructObject(t, v, outType, outValue)) {
				// On failure constructObject leaves its error response, not a value, in the output
				// slot.
				return (String)outValue[0];
			}

			paramTypes[i] = outType[0];
			paramValues[i] = outValue[0];
		}

		// A '?' name takes priority even if a commandID is also given, and the parameters are
		// already converted.
		if (commandName != null && commandName.charAt(0) == '?') {
			return processInternalCommand(commandName, paramValues);
		}

		try {
			// A non-negative commandID wins over commandName and indexes straight into the
			// getDeclaredMethods array. A name lookup needs the exact parameter classes, so
			// passing "int" versus "Integer" selects different overloads.
			if (commandID >= 0 && paramTypes.length == 0) {
				return execute(FuseSDK.class.getDeclaredMethods()[commandID]);
			}
			else if (commandID >= 0) {
				return execute(FuseSDK.class.getDeclaredMethods()[commandID], paramValues);
			}
			else if (paramTypes.length == 0) {
				return execute(FuseSDK.class.getDeclaredMethod(commandName));
			}
			else {
				return execute(FuseSDK.class.getDeclaredMethod(commandName, paramTypes), paramValues);
			}
		}
		catch (IndexOutOfBoundsException e) {
			return responseCodes.get(593) + "Method to call does not exist: " + commandID;
		}
		catch (Exception e) {
			StringBuilder sb = new StringBuilder();

			// Recovers a readable name for the error when the call was made by index alone.
			if (commandName == null) {
				commandName = FuseSDK.class.getDeclaredMethods()[commandID].getName();
			}

			sb.append(responseCodes.get(593)).append("Method to call does not exist: ").append(commandName).append("( ");
			for (Class t : paramTypes) {
				sb.append(t.getName()).append(" ");
			}
			sb.append(")\nAttempting to call method with parameters: ( ");
			for (Object t : paramValues) {
				sb.append(t.toString()).append(" ");
			}
			sb.append(")");


			e.printStackTrace();
			return sb.toString();
		}
	}

	/**
	 * Returns its results through one-element arrays: on success slot 0 of outTypeAt0 holds the
	 * resolved class and slot 0 of outValueAt0 holds the value, while on failure outValueAt0[0]
	 * holds the full error response. It recurses for nested element, map-value and constructor
	 * arguments.
	 */
	private boolean constructObject(String stringType, Object objectValue, Class[] outTypeAt0, Object[] outValueAt0) {

		try {
			// Aliases from classFromString take precedence; any other name must be a fully
			// qualified class name for Class.forName.
			outTypeAt0[0] = (classFromString.containsKey(stringType)) ? classFromString.get(stringType) : Class.forName(stringType);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			outValueAt0[0] = responseCodes.get(593) + "Could not create object with class: " + stringType;
			return false;
		}

		// Plain JSON values are used as parsed, except that enums are built with valueOf, so
		// {"type":"Gender","value":"MALE"} calls Gender.valueOf("MALE").
		if (!(objectValue instanceof JSONObject)) {
			if (outTypeAt0[0].isEnum()) {
				try {
					outValueAt0[0] = outTypeAt0[0].getMethod("valueOf", String.class).invoke(null, objectValue);
				} catch (Exception e) {
					e.printStackTrace();
					outValueAt0[0] = responseCodes.get(593) + "Could not create Enum of type " + stringType + " using value " + objectValue.toString();
					return false;
				}
			} else {
				outValueAt0[0] = objectValue;
			}
			return true;
		}

		JSONObject vals = (JSONObject)objectValue;

		// Generics inside of a class
		JSONArray generics = vals.optJSONArray("genericTypes");
		// Types passed to constructor
		JSONArray conTypes = vals.optJSONArray("constructorTypes");

		if (generics == null && conTypes == null) {
			outValueAt0[0] =  responseCodes.get(599) + "No genericTypes or constructorTypes specified";
			return false;
		}
		
		if (generics != null) {
			// Two or more generic types select a key/value container. The class is created with
			// its no-argument constructor, the keys are converted from genericTypes[0], and each
			// value is built recursively as genericTypes[1].
			if (generics.length() > 1) {

				// Key/value container, filled through insertFunc(key, value)
				JSONObject values = vals.optJSONObject("values");
				String insertFunc = vals.optString("insertFunc", null);


				if (values == null || insertFunc == null) {
					outValueAt0[0] =  responseCodes.get(599) + "No values object inside parameter definition";
					return false;
				}

				try {
					outValueAt0[0] = outTypeAt0[0].newInstance();
				} catch (Exception e) {
					e.printStackTrace();
					outValueAt0[0] = responseCodes.get(593) + "Could not create object with class: " + stringType;
					return false;
				}

				Class keyGenType;
				try {
					String s = generics.optString(0, null);
					if (s == null) {
						outValueAt0[0] =  responseCodes.get(599) + "Generic types array does not contain strings";
						return false;
					}
					keyGenType = (classFromString.containsKey(s)) ? classFromString.get(s) : Class.forName(s);
				} catch (ClassNotFoundException e) {
					outValueAt0[0] = responseCodes.get(593) + "Could not create object with class: " + stringType;
					return false;
				}

				Constructor constructor = null;
				try {
					// Primitive key types are parsed with their wrapper's String constructor;
					// String keys are used unchanged, since JSON object keys are always strings.
					if (keyGenType.isPrimitive()) {
						constructor = classForPrimitive.get(keyGenType).getConstructor(String.class);
					}
				} catch (Exception e) {
					e.printStackTrace();
					outValueAt0[0] = responseCodes.get(593) + "Could not create any map keys of type " + keyGenType.getName();
					return false;
				}


				Iterator<String> keys = values.keys();
				while (keys.hasNext()) {
					String k = keys.next();

					Object key;
					try {
						if (constructor != null) {
							key = constructor.newInstance(k);
						} else if (keyGenType.isAssignableFrom(String.class)) {
							key = k;
						} else {
							// Throwing null raises a NullPointerException, which the catch below
							// reports as a key conversion error for any key type that is neither
							// primitive nor String.
							throw null;
						}
					} catch (Exception e) {
						e.printStackTrace();
						outValueAt0[0] = responseCodes.get(593) + "Could not convert " + k + " into type " + keyGenType.getName();
						return false;
					}

					Object v = values.opt(k);
					String t = generics.optString(1, null);

					if (key == null || v == null || t == null) {
						outValueAt0[0] =  responseCodes.get(599) + "Map does not contain valid data";
						return false;
					}

					Class[] outType = new Class[1];
					Object[] outValue = new Object[1];

					if (!constructObject(t, v, outType, outValue)) {
						outValueAt0[0] = outValue[0];
						return false;
					}

					// The insert method is looked up with two Object parameters, which matches
					// HashMap.put. For example, genericTypes ["string","int"], insertFunc "put"
					// and values {"a":1} result in put("a", 1).
					try {
						outTypeAt0[0].getMethod(insertFunc, Object.class, Object.class).invoke(outValueAt0[0], key, outValue[0]);
					} catch (Exception e) {
						e.printStackTrace();
						outValueAt0[0] = responseCodes.get(593) + "Could not call insert function " + stringType + " using value " + objectValue.toString();
						return false;
					}
				}

				return true;
			}
			else {

				// Single-element container, filled through insertFunc(value)
				JSONArray values = vals.optJSONArray("values");
				String insertFunc = vals.optString("insertFunc", null);

				if (values == null || insertFunc == null) {
					outValueAt0[0] =  responseCodes.get(599) + "No values array inside parameter definition";
					return false;
				}

				try {
					outValueAt0[0] = outTypeAt0[0].newInstance();
				} catch (Exception e) {
					e.printStackTrace();
					outValueAt0[0] = responseCodes.get(593) + "Could not create object with class: " + stringType;
					return false;
				}

				// One generic type, or none, selects a sequential container: each element of the
				// values array is built as genericTypes[0] and passed to insertFunc(Object), such
				// as ArrayList.add. An empty values array yields the empty container.
				for (int i = 0; i < values.length(); i++) {
					Object v = values.opt(i);
					String t = generics.optString(0, null);

					if (v == null || t == null) {
						outValueAt0[0] =  responseCodes.get(599) + "Map does not contain valid data";
						return false;
					}

					Class[] outType = new Class[1];
					Object[] outValue = new Object[1];

					if (!constructObject(t, v, outType, outValue)) {
						outValueAt0[0] = outValue[0];
						return false;
					}

					try {
						outTypeAt0[0].getMethod(insertFunc, Object.class).invoke(outValueAt0[0], outValue[0]);
					} catch (Exception e) {
						e.printStackTrace();
						outValueAt0[0] = responseCodes.get(593) + "Could not call insert function " + stringType + " using value " + objectValue.toString();
						return false;
					}
				}
				return true;
			}
		}
		else {

			// Without generics, constructorTypes and values are paired by index and the
			// constructor with exactly those classes is called. For example, ["string","int"] with
			// ["x",3] calls a (String, int) constructor. Extra values beyond the listed types are
			// ignored.
			JSONArray values = vals.optJSONArray("values");
			if (values == null) {
				outValueAt0[0] = responseCodes.get(599) + "No values array inside parameter definition";
				return false;
			}

			Class[] conParamTypes = new Class[conTypes.length()];
			Object[] conParamValues = new Object[conTypes.length()];

			for (int i = 0; i < conParamTypes.length; i++) {

				String t = conTypes.optString(i, null);
				Object v = values.opt(i);

				if (t == null || v == null) {
					outValueAt0[0] =  responseCodes.get(599) + "Constructor parameters do not contain valid data";
					return false;
				}

				Class[] outType = new Class[1];
				Object[] outValue = new Object[1];

				if (!constructObject(t, v, outType, outValue)) {
					outValueAt0[0] = outValue[0];
					return false;
				}

				conParamTypes[i] = outType[0];
				conParamValues[i] = outValue[0];
			}

			try {
				outValueAt0[0] = outTypeAt0[0].getConstructor(conParamTypes).newInstance(conParamValues);
			}
			catch(IllegalArgumentException e) {
				e.printStackTrace();
				outValueAt0[0] = responseCodes.get(598) + "Failed constructing class " + outTypeAt0[0].getName() + "\n" + e.getMessage();
				return false;
			}
			catch(InvocationTargetException e) {
				e.printStackTrace();
				outValueAt0[0] = responseCodes.get(597) + "Failed constructing class " + outTypeAt0[0].getName() + "\n" + e.getMessage();
				return false;
			}
			catch(ExceptionInInitializerError e) {
				e.printStackTrace();
				outValueAt0[0] = responseCodes.get(597) + "Failed constructing class " + outTypeAt0[0].getName() + "\n" + e.getMessage();
				return false;
			}
			catch(Exception e) {
				e.printStackTrace();
				outValueAt0[0] = responseCodes.get(596) + "Failed constructing class " + outTypeAt0[0].getName() + "\n" + e.getMessage();
				return false;
			}
			return true;
		}
	}

	private FuseBridgeSDKListener callbackListener;
	/**
	 * Collected through logCallback and read back or cleared only by the ?GetCallbacks and
	 * ?ClearCallbacks commands.
	 */
	private List<String> loggedCallbacks;

	{
		loggedCallbacks = new LinkedList<String>();
	}

	public void logCallback(String log) {
		loggedCallbacks.add(log);
	}

	/**
	 * Default payload for commands that produce no value, and the value stringify returns for
	 * null.
	 */
	private static final String NullJSON = "{ \"Null\":\"\" }";
	/**
	 * Appended verbatim to the ? listing after the reflected FuseSDK signatures.
	 */
	private static final String internalCommands =
			"? //List all commands\n" +
			"?Ambiguous:RegisterCustomEventInt //Calls the registerCustomEvent(int, int) function\n" +
			"?Ambiguous:RegisterCustomEventString //Calls the registerCustomEvent(int, String) function\n" +
			"?Provider:ConfigureInMobi //Configure package IDs on InMobi (packageName, packageLabel, installerPackage, version)\n" +
			"?GetOrientation //Returns the current device orientation\n" +
			"?GetWaterfall //Returns the state of the specified waterfall\n" +
			"?HasSessionStarted //Returns whether the session has started successfully\n" +
			"?StealCallbacks //Overwrites the callbacks with an internal class\n" +
			"?ClearCallbacks //Clear the callback buffer\n" +
			"?GetCallbacks //Return the callback log\n" +
			"?ClearLogs //Clear the log buffer\n" +
			"?GetLogs //Return the log buffer\n";

	/**
	 * Runs on the calling thread, not through execute, and prefixes the payload with the 200 code
	 * unless a command fails. Parameters arrive either as raw strings or as values already
	 * converted from JSON.
	 */
	private String processInternalCommand(String command, Object... param) {

		String retVal = NullJSON;

		if (command.equals("?Ambiguous:RegisterCustomEventInt")) {
			// Both registerCustomEvent overloads are reached explicitly here because a name lookup
			// in genericCallParam can only pick one of them.
			retVal = stringify(FuseSDK.registerCustomEvent(Integer.parseInt(param[0].toString()), Integer.parseInt(param[1].toString())));
		}
		else if (command.equals("?Ambiguous:RegisterCustomEventString")) {
			retVal = stringify(FuseSDK.registerCustomEvent(Integer.parseInt(param[0].toString()), param[1].toString()));
		}
		else if (command.equals("?Provider:ConfigureInMobi")) {
			try {
				Class<?> inmobi = Class.forName("com.peltabex.mediation.im.commons.core.utilities.info.a");

				// The first value is required; the other three fields are set only when that many
				// values were supplied.
				inmobi.getField("packageName").set(null, param[0].toString());
				if (param.length > 1) {inmobi.getField("packageLoadLabel").set(null, param[1].toString());}
				if (param.length > 2) {inmobi.getField("installerPackageName").set(null, param[2].toString());}
				if (param.length > 3) {inmobi.getField("version").set(null, param[3].toString());}

			} catch (Exception e) {
				return responseCodes.get(593) + "InMobi not found";
			}
		}
		else if (command.equals("?GetOrientation")) {
			// Reports the display rotation constant as an integer wrapped by stringify, for
			// example { "java.lang.Integer":1}.
			retVal = stringify(((WindowManager) FuseAPI.mainActivity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation());
		}
		else if (command.equals("?GetWaterfall")) {
			retVal = stringify(FuseAPI._getProvidersInWaterfall(param[0].toString()));
		}
		else if (command.equals("?HasSessionStarted")) {
			retVal = stringify(FuseAPI._sessionStarted);
		}
		// Callbacks
		else if (command.equals("?StealCallbacks")) {
			overwriteCallbacks();
		}
		else if (command.equals("?ClearCallbacks")) {
			loggedCallbacks.clear();
		}
		else if (command.equals("?GetCallbacks")) {
			String delim = " , ";
			// An empty first value keeps the default delimiter, and that default is what selects
			// JSON output.
			if (param.length > 0 && !param[0].equals("")) {
				delim = param[0].toString();
			}

			retVal = StringUtil.join(loggedCallbacks, delim);

			if (delim.equals(" , ")) {
				// The logged entries are inserted unquoted, so the result is valid JSON only if
				// each entry is itself a JSON value.
				retVal = String.format("{ \"Callbacks\":[ %s ] }", retVal);
			}
		}
		// Logs
		else if (command.equals("?ClearLogs")) {
			FuseLog.clearBuffer();
		}
		else if (command.equals("?GetLogs")) {
			StringBuilder sb = new StringBuilder();

			String delim = " , ";
			if (param.length > 0 && !param[0].equals("")) {
				delim = param[0].toString();
			}

			// The default delimiter gives a JSON array of quoted log lines; any other value
			// switches to HTML from htmlLogs and is otherwise unused.
			if (delim.equals(" , ")) {
				sb.append("{ \"Logs\":[ ");
				String[] logs = FuseLog.getLogHistory();
				for (int i = 0; i < logs.length; i++) {
					sb.append(JSONObject.quote(logs[i]));
					if (i < logs.length - 1) {
						sb.append(delim);
					}
				}
				retVal = sb.append(" ] }").toString();
			} else {
				retVal = htmlLogs(sb, FuseLog.getLogHistory());
			}
		}

		// Get all commands
		else if (command.equals("?")) {
			StringBuilder sb = new StringBuilder();

			Method[] methods = FuseSDK.class.getDeclaredMethods();

			for (Method m : methods) {

				StringBuilder pStr = new StringBuilder();
				for (Class<?> pt : m.getParameterTypes()) {
					pStr.append(pt.getName()).append(", ");
				}
				// Removes the trailing ", " so that the signatures read like Java declarations,
				// for example int foo(int, java.lang.String).
				if (pStr.length() > 2) {
					pStr.delete(pStr.length() - 2, pStr.length());
				}

				sb.append(m.getReturnType().getName()).append(" ").append(m.getName()).append("(").append(pStr).append(")").append('\n');
			}

			sb.append(internalCommands);

			retVal = sb.toString();
		}
		else {
			return responseCodes.get(592) + "Internal command not found";
		}

		return responseCodes.get(200) + retVal;
	}

	/**
	 * Blocks the caller until the method has run on the main looper. The semaphore is taken once
	 * up front, so the second acquire waits until the posted runnable releases it in its finally
	 * block, and only then is the stored result read.
	 */
	private String execute(final Method method, final Object... args) {
		final Semaphore lock = new Semaphore(1);
		// The random key keeps the results of concurrent calls apart in the shared returnValues
		// table.
		final int key = rand.nextInt();
		try {
			lock.acquire();
			Handler mainHandler = new Handler(Looper.getMainLooper());

			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					String retStr = null;

					try {
						retStr = responseCodes.get(200) + resultFromObject(method.invoke(null, args));
					}
					catch (InvocationTargetException e) {
						e.printStackTrace();
						retStr = responseCodes.get(595) + e.getMessage();
					}
					catch (IllegalArgumentException e) {
						e.printStackTrace();
						retStr = responseCodes.get(594) + e.getMessage();
					}
					catch (Exception e) {
						e.printStackTrace();
						retStr = responseCodes.get(593) + e.getMessage();
					}
					finally {
						// Storing and releasing happen in finally, so the waiting caller is woken
						// even when the invocation throws.
						arrayLock.acquireUninterruptibly();
						returnValues.put(key, retStr);
						arrayLock.release();
						lock.release();
					}
				}
			});
			lock.acquire();
			arrayLock.acquireUninterruptibly();
			String response = returnValues.get(key);
			// The entry is deleted after reading so the table does not grow with each call.
			returnValues.delete(key);
			arrayLock.release();
			lock.release();

			// A missing entry yields the 591 code; successful replies are never empty because they
			// carry the 200 prefix.
			return response == null || response.length() == 0 ? responseCodes.get(591) + "No response received from main thread" : response;
		} catch (InterruptedException e) {
			e.printStackTrace();
			return responseCodes.get(504) + e.getMessage();
		}
	}

	/**
	 * Produces { "<runtime class name>":<value> }. Text that already parses as a JSON object is
	 * embedded as it stands, other Strings are quoted, and other objects go through
	 * JSONObject.wrap. For example, 5 gives { "java.lang.Integer":5} and "hi" gives {
	 * "java.lang.String":"hi"}.
	 */
	private String stringify(Object obj) {
		if (obj == null) {
			return NullJSON;
		}

		String objStr = obj.toString();
		try {
			new JSONObject(objStr);
		}
		catch (JSONException e) {
			if (obj instanceof String) {
				objStr = JSONObject.quote(objStr);
			}
			else {
				objStr = JSONObject.wrap(obj).toString();
			}
		}

		String ret = String.format("{ \"%s\":%s}", obj.getClass().getName(), objStr);

		try {
			new JSONObject(ret);
		}
		catch (JSONException e) {
			// If the combined text still does not parse as JSON, it falls back to quoting toString
			// so the reply remains a parseable object.
			ret = String.format("{ \"%s\":%s}", obj.getClass().getName(), JSONObject.quote(obj.toString()));
		}

		return ret;
	}

	private String resultFromJSON(String responseJSON) {
		return String.format("{ \"result\" : %s }", responseJSON);
	}

	/**
	 * Wraps the stringify form under "result", which is the payload execute puts after the 200
	 * code.
	 */
	private String resultFromObject(Object obj) {
		return String.format("{ \"result\" : %s }", stringify(obj));
	}

	/**
	 * Creates the listener at most once and reuses it, passing this handler to it and installing
	 * it as the FuseSDK listener.
	 */
	private void overwriteCallbacks() {
		if (callbackListener == null) {
			callbackListener = new FuseBridgeSDKListener(this);
		}
		FuseSDK.setListener(callbackListener);
	}

	/**
	 * Turns each log line, split as level,tag,message, into a paragraph whose first level
	 * character picks the styling: v and d plain, i bold, w blue bold, e red bold, and anything
	 * else italic.
	 */
	private String htmlLogs(StringBuilder sb, String[] logs) {

		for (String l : logs) {

			sb.append("<p ");

			// The limit of 3 keeps commas inside the message text intact.
			String[] parts = l.split(",", 3);

			switch (parts[0].charAt(0)) {
				case 'v':
				case 'd':
					sb.append(">");
					break;
				case 'i':
					sb.append("><b>");
					break;
				case 'w':
					sb.append("style=\"color:blue\"><b>");
					break;
				case 'e':
					sb.append("style=\"color:red\"><b>");
					break;
				default:
					sb.append("><i>");
					break;
			}

			sb.append("<kbd>").append(parts[1]).append(": ").append("</kbd>");

			String part = parts[2];

			//Attempt to collapse HTML
			int i = 0;
			String decoded = "";
			// Decodes HTML entities repeatedly, stopping when a pass changes nothing or after four
			// passes, so text escaped more than once collapses before being encoded once below.
			while (i < 4 && !part.equals(decoded)) {
				decoded = part;
				part = Html.fromHtml(part).toString();
				i++;
			}

			sb.append(TextUtils.htmlEncode(part));

			// Closes exactly the tags opened by the matching case above.
			switch (parts[0].charAt(0)) {
				case 'v':
				case 'd':
					sb.append("</p>");
					break;
				case 'i':
					sb.append("</b></p>");
					break;
				case 'w':
					sb.append("</b></p>");
					break;
				case 'e':
					sb.append("</b></p>");
					break;
				default:
					sb.append("</i></p>");
					break;
			}
		}
		return sb.toString();
	}

	/**
	 * Maps each primitive type to the wrapper whose String constructor is used to parse parameters
	 * and map keys.
	 */
	private static final Map<Class,Class<?>> classForPrimitive = new HashMap<Class, Class<?>>() {
		{
			put(int.class, Integer.class);
			put(long.class, Long.class);
			put(double.class, Double.class);
			put(float.class, Float.class);
			put(boolean.class, Boolean.class);
			put(char.class, Character.class);
			put(byte.class, Byte.class);
			put(void.class, Void.class);
			put(short.class, Short.class);
		}
	};

	/**
	 * Short aliases accepted in JSON type fields, including lower-case primitive names and the
	 * spellings bool and Gendar. Any other name is resolved with Class.forName.
	 */
	private static final Map<String,Class<?>> classFromString = new HashMap<String, Class<?>>() {
		{
			put("int", int.class);
			put("long", long.class);
			put("double", double.class);
			put("float", float.class);
			put("boolean", boolean.class);
			put("bool", boolean.class);
			put("char", char.class);
			put("byte", byte.class);
			put("void", void.class);
			put("short", short.class);
			put("string", String.class);

			put("Integer", Integer.class);
			put("Long", Long.class);
			put("Double", Double.class);
			put("Float", Float.class);
			put("Boolean", Boolean.class);
			put("Character", Character.class);
			put("Byte", Byte.class);
			put("Void", Void.class);
			put("Short", Short.class);
			put("String", String.class);

			put("HashMap", HashMap.class);
			put("ArrayList", ArrayList.class);

			put("VerifiedPurchase", VerifiedPurchase.class);
			put("Gender", Gender.class);
			put("Gendar", Gender.class);
		}
	};

	/**
	 * Status prefixes put at the start of every reply, followed directly by the payload or the
	 * error text.
	 */
	private static final SparseArray<String> responseCodes = new SparseArray<String>(){
		{
			put(200, "200 OK:");
			put(504, "504 Gateway Timeout:");

			put(591, "591 No response:");
			put(592, "592 Method not found:");
			put(593, "593 Reflection error:");
			put(594, "594 Bad arguments:");
			put(595, "595 Function error:");
			put(596, "596 Parameter init error:");
			put(597, "597 Parameter construct error:");
			put(598, "598 Parameter cast error:");
			put(599, "599 JSON Parse Error:");
		}
	};
}
