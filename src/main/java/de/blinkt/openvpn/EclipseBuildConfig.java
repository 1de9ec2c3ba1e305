/*
 * Holds fixed build constants: the package name, build type, flavor, version code and name, and a
 * debug flag that is off.
 */
package de.blinkt.openvpn;

public class EclipseBuildConfig {
	public static final String PACKAGE_NAME = "de.blinkt.openvpn";
	public static final String BUILD_TYPE = "debug";
	public static final String FLAVOR = "normal";
	public static final int VERSION_CODE = 93;
	public static final String VERSION_NAME = "0.6.12";
	public static final boolean DEBUG = false;
}
