/*
 * Builds the opm parser grammar: a base OPM node with SEARCH, LIST and INSTALL child types, each
 * tagged with its OPMOptions abbreviation.
 */
package oracle.dbtools.extension.opm.command.definition;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;

public class OPMType {

	private OPMType() {
		// noop
	}

	public static Type createType() {
		// Each child is built on its own and added before the outer build closes the tree.
		return Factory.type(OPMSymbols.OPM).abbrevs(OPMOptions.OPM_S).base() //
				.add(Factory.type(OPMSymbols.SEARCH).abbrevs(OPMOptions.SEARCH_S).build()) //
				.add(Factory.type(OPMSymbols.LIST).abbrevs(OPMOptions.LIST_S).build()) //
				.add(Factory.type(OPMSymbols.INSTALL).abbrevs(OPMOptions.INSTALL_S).build()) //
				.build();
	}

}
