/*
 * Implements assemble by passing all its arguments to getRawPage unchanged, so a subclass supplies
 * only the raw text and the path; the $ marks and line wrapping are handled afterwards by
 * HelpPagesBuilder.
 */
package oracle.dbtools.raptor.newscriptrunner.util.help;

import java.util.List;
import java.util.Locale;

/**
 * A help page whose text a subclass writes in getRawPage.
 */
public abstract class AbstractPageAssembler implements PageAssembler {

    protected abstract String getRawPage(boolean alphaSort, Locale locale, HelpStrings helpStrings, List<String> moreHelpTopics);

    @Override
    public abstract String getPagePath();

    @Override
    public String assemble(boolean alphaSort, Locale locale, HelpStrings helpStrings, List<String> moreHelpTopics) {
        return getRawPage(alphaSort, locale, helpStrings, moreHelpTopics);
    }
}
