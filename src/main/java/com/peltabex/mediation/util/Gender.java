/*
 * Gender choices passed to FuseSDK.registerGender, which only logs them.
 */
package com.peltabex.mediation.util;

public enum Gender {
	UNKNOWN, MALE, FEMALE
}
