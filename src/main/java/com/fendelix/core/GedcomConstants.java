/*
 * Holds GEDCOM tag strings for map coordinates and a custom Facebook tag.
 */
package com.fendelix.core;

public class GedcomConstants {
	
	public static final String TAG_LATITUDE = "LATI";
	public static final String TAG_LONGITUDE = "LONG";
	
	public static final String TAG_MAP = "MAP";
	public static final String TAG_FACEBOOK = "_FACEBOOK";
	
}
