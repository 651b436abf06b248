/*
 * Exposes one permission name as a compile-time string constant.
 */
package br.com.draderex.minequest2;

public final class Manifest
{

	public static final class permission {
		/**
		 * The value is the package name plus ".permission.C2D_MESSAGE".
		 */
		public static final java.lang.String C2D_MESSAGE = "br.com.draderex.minequest2.permission.C2D_MESSAGE";
	}
}
