package me.disconnect.securefi.engine;

/**
 * As a compile-time constant, false lets guarded logging code be compiled out.
 */
public class LoggingConfig
{
	// A single boolean on/off switch to control all logging statements.
	// Setting this to 'false' should disable all logging.
	public static final boolean LOGGING = true;
}
