package oracle.dbtools.extension.opm.command;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * OPM message bundle for proper NLS support.
 */
public class OPMMessages extends MessagesBase
{
	/**
	 * Extension version.
	 */
	public static final String OPM_EXT_VER = "OPM_EXT_VER";

	/**
	 * Message used when given registry is not found.
	 */
	public static final String OPM_REGISTRY_NOT_FOUND = "OPM_REGISTRY_NOT_FOUND";

	/**
	 * Extension name.
	 */
	public static final String OPM_EXT_NAME = "OPM_EXT_NAME";

	/**
	 * Message used when given registry is invalid.
	 */
	public static final String OPM_REGISTRY_INVALID = "OPM_REGISTRY_INVALID";

	/**
	 * Message used when given registry failed to load.
	 */
	public static final String OPM_REGISTRY_FAILED_TO_LOAD = "OPM_REGISTRY_FAILED_TO_LOAD";

	/**
	 * Extension description.
	 */
	public static final String OPM_EXT_DESC = "OPM_EXT_DESC";

	/**
	 * Base name of the properties bundle. It must match the bundle's resource path as seen by this
	 * class's class loader.
	 */
	private static final String BUNDLE_NAME = "oracle.dbtools.extension.opm.command.OPMMessages";
	/**
	 * A single eager instance is shared by all the static accessors below. The private constructor
	 * keeps it the only one.
	 */
	private static final OPMMessages INSTANCE = new OPMMessages();

	private OPMMessages()
	{
		// The bundle is resolved through the loader that loaded this class, so it must ship
		// alongside the extension's own classes.
		super(BUNDLE_NAME, OPMMessages.class.getClassLoader());
	}

	/**
	 * Expose the resource bundle so callers can retrieve alternate resources.
	 * 
	 * @return ResourceBundle
	 */
	public static ResourceBundle getBundle()
	{
		return INSTANCE.getResourceBundle();
	}

	/**
	 * Convenience method to obtain a string by key.
	 * 
	 * @param key
	 * @return value for key
	 */
	public static String getString(String key)
	{
		return INSTANCE.getStringImpl(key);
	}

	/**
	 * Convenience method to obtain a string by key.
	 * 
	 * @param key
	 * @return value for key
	 */
	public static String get(String key)
	{
		// Alias of getString. Both return the same value for a key.
		return getString(key);
	}	

	/**
	 * Convenience method to return a formatted string by key.
	 * 
	 * @param key
	 * @param arguments
	 * @return formatted value for key
	 */
	public static String format(String key, Object... arguments)
	{
		return INSTANCE.formatImpl(key, arguments);
	}

	/**
	 * Retrieve an integer constant by key.
	 * 
	 * @param key
	 * @return integer value for key
	 */
	public static Integer getInteger(String key)
	{
		return INSTANCE.getIntegerImpl(key);
	}
}
