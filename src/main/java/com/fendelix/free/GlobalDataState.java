package com.fendelix.free;

/**
 * This module is used in general for handling needed UI state data for use when
 * creating other views and switching between activities in general.
 */
public class GlobalDataState {
	/**
	 * These are static, so they survive switching between activities until reset.
	 */
	public static String lastGraphRootMemberIndex = "";
	public static int linksBarScrollPositionX = 0;
	public static boolean isLinksBarDown = true;
}
