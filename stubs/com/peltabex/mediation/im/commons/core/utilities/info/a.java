// Stand-in for the device-info class of the InMobi ad SDK that the mediation SDK bundles; that ad SDK
// is not here. It holds only the static fields that the bridge's ?Provider:ConfigureInMobi sets.
package com.peltabex.mediation.im.commons.core.utilities.info;

public class a {
	public static String packageName;
	public static String packageLoadLabel;
	public static String installerPackageName;
	public static String version;
}
