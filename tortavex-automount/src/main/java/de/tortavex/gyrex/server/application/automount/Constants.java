/*
 * Names of the service properties and configuration keys that ApplicationDefinition and the
 * tracker read.
 */
package de.tortavex.gyrex.server.application.automount;

public class Constants {

	public static final String AUTOMOUNT = "automount";
	/**
	 * Ends with a dot, so a sub key and a suffix such as id append directly.
	 */
	public static final String AUTOMOUNT_APPLICATION = "automount.application.";
	public static final String MOUNTPOINTS = "mountpoints";
	public static final String CONTEXT_PATH = "context.path";
	public static final String ID = "id";
	public static final String COMPONENT_NAME = "component.name";

}
