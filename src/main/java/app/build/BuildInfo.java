/*
 * Holds only constants; all are compile-time constants, so code that reads them has their values
 * inlined when it is compiled.
 */
package app.build;

/**
 * Compile-time build metadata exposed to the application.
 */
public final class BuildInfo {
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "normal";
	public static final int VERSION_CODE = 193;
	public static final String VERSION_NAME = "1.93";
	public static final boolean DEBUG = false;
	public static final String PACKAGE_NAME = "org.telnovik";
}
