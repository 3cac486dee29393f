/*
 * Holds the command word diff, its abbreviation di, and the option ids; each id's name is the
 * inherited name with underscores replaced by hyphens, and its help id is the inherited help id
 * with hyphens replaced by underscores.
 */
package oracle.dbtools.extension.diff;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;

public class DiffOptions {

    public static final String BASE_COMMAND = "diff";
    public static final String BASE_COMMAND_S = "di";
    
    public enum Symbol implements Id {
        DIFF,
        SOURCE,
        TARGET,
        ARTIFACT_OUT,
        VERBOSE,
        DEBUG,
        USE_EXISTING_PROJECT;

        @Override
        public String getName() {
            return Id.super.getName().replace("_", "-");
        }

        @Override
        public String getHelpId() {
            return Id.super.getHelpId().replace("-", "_");
        }
    }


}
