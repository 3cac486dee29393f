package oracle.dbtools.raptor.newscriptrunner.util.help;

import java.util.List;
import java.util.Locale;

/**
 * One page of a command's help, found under its path (for example SETFEEDBACK for HELP SET
 * FEEDBACK).
 */
public interface PageAssembler {

    String getPagePath();

    /**
     * @return the page text; words between $ marks are highlighted
     */
    String assemble(boolean alphaSort, Locale locale, HelpStrings helpStrings, List<String> moreHelpTopics);
}
