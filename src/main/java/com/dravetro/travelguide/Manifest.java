/*
 * Exposes one permission name string as Manifest.permission.C2D_MESSAGE.
 */
package com.dravetro.travelguide;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="com.phileas_guides.kifissia.permission.C2D_MESSAGE";
	}
}
