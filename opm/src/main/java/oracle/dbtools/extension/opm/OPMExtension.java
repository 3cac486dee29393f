package oracle.dbtools.extension.opm;

import java.util.List;

import oracle.dbtools.core.feature.flags.FeatureFlag;
import oracle.dbtools.extension.MultiCommandSQLCLService;
import oracle.dbtools.extension.opm.command.OPMMessages;
import oracle.dbtools.extension.opm.command.definition.OPMCommand;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;

/**
 * Service entry for the OPM commands. It registers its command through getCommandListeners rather
 * than getCommandListener.
 */
public class OPMExtension implements MultiCommandSQLCLService {

	/**
	 * Defines the list of command listeners for this service.
	 * 
	 * @return the command listener classes of this extension
	 */
	@Override
	public List<Class<? extends CommandListener>> getCommandListeners() {
		// OPMCommand is the only listener. Any new top-level command class must be added to this
		// list to be registered.
		return List.of(OPMCommand.class);
	}

	/**
	 * @return A short description of this extension.
	 */
	@Override
	public String getExtensionDescription() {
		return OPMMessages.getString(OPMMessages.OPM_EXT_DESC);
	}

	/**
	 * @return The name of this extension.
	 */
	@Override
	public String getExtensionName() {
		return OPMMessages.getString(OPMMessages.OPM_EXT_NAME);
	}

	/**
	 * @return The version of this extension.
	 */
	@Override
	public String getExtensionVersion() {
		return OPMMessages.getString(OPMMessages.OPM_EXT_VER);
	}

	/**
	 * You can use this method to dynamically disable your extension
	 *
	 * @return true if the extension should be loaded/run, false otherwise
	 */
	@Override
	public boolean isEnabled() {
		// Loading depends on the "opm"/"extension" feature flag, so the extension stays off while
		// that flag is disabled.
		return FeatureFlag.of("opm", "extension").isEnabled();
	}

	// listeners are provided through getCommandListeners()
	@Override
	public Class<? extends CommandListener> getCommandListener(){
		return null;
	}
}
