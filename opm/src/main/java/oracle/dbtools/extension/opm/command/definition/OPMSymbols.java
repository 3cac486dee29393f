/*
 * Grammar node identifiers; OPMCommand matches parsed ids against these constants.
 */
package oracle.dbtools.extension.opm.command.definition;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;

public enum OPMSymbols implements Id {
	OPM,
	SEARCH,
	LIST,
	INSTALL
}
