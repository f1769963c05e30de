/*
 * Holds the app's custom C2D_MESSAGE permission name as one string constant.
 */
package com.fendelix.free;

public final class Manifest {

	public static final class permission {
        public static final String C2D_MESSAGE = "com.fendelix.free.permission."
                + "C2D_MESSAGE";
    }
}
