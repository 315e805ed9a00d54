/*
 * Exposes one permission name string, scoped under the app package, as a constant.
 */
package com.android.jcj.breedclient2;

/**
 * 权限定义
 *
 */
public final class Manifest {
	public static final class permission {
		public static final String JPUSH_MESSAGE = "com.android.jcj.breedclient2.permission.JPUSH_MESSAGE";
	}
}
