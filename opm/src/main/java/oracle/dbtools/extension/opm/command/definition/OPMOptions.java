/*
 * Abbreviation strings that OPMType attaches to the opm command and each subcommand.
 */
package oracle.dbtools.extension.opm.command.definition;

public class OPMOptions {

	public final static String OPM_S = "opm";
	public final static String SEARCH_S = "se";
	public final static String LIST_S = "li";
	public final static String INSTALL_S = "in";



	private OPMOptions() {
	}
}
