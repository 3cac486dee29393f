/*
 * Turns a setting's value into the text to print or write, given the settings context and the
 * setting's path; ShowCapability and StoreCapability each hold one.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.settings.capabilities;

import oracle.dbtools.raptor.newscriptrunner.commands.settings.SettingPath;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.SettingsContext;

public interface Formatter {
    String format(SettingsContext ctx, SettingPath path, Object value);
}
