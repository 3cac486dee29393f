package oracle.dbtools.raptor.newscriptrunner.util.help;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;

/**
 * Builds the help pages of a command: one page per page assembler, and a main page with the
 * command's description followed by all its pages. Words between $ marks are shown in bold when
 * color codes are on, else plain; lines are wrapped at the line size.
 */
public class HelpPagesBuilder {

    private static final String BOLD = "\u001B[1m";
    private static final String RESET = "\u001B[0m";

    private final Locale locale;
    private int lineSize = 80;
    private boolean colorCode;
    private final List<Object> containers = new ArrayList<>();
    private final List<PageAssembler> pages = new ArrayList<>();

    /**
     * @param environment the context's environment; a Locale gives the language of the pages
     */
    public HelpPagesBuilder(Object environment) {
        this.locale = environment instanceof Locale ? (Locale) environment : Locale.getDefault();
    }

    public HelpPagesBuilder lineSize(int lineSize) {
        this.lineSize = lineSize;
        return this;
    }

    public HelpPagesBuilder enableColorCode(boolean colorCode) {
        this.colorCode = colorCode;
        return this;
    }

    /** The object the help is for: a command's description heads the main page. */
    public HelpPagesBuilder addHelpContainerFor(Object container) {
        containers.add(container);
        return this;
    }

    public HelpPagesBuilder addPages(Iterable<PageAssembler> assemblers) {
        assemblers.forEach(pages::add);
        return this;
    }

    public HelpPages build() {
        HelpStrings strings = new HelpStrings(locale, containers);
        List<String> paths = new ArrayList<>();
        pages.forEach(p -> paths.add(p.getPagePath()));
        Map<String, String> texts = new LinkedHashMap<>();
        StringBuilder main = new StringBuilder();
        for (Object container : containers) {
            if (container instanceof CommandListener && ((CommandListener) container).getDescription() != null) {
                main.append(((CommandListener) container).getDescription()).append("\n");
            }
        }
        for (PageAssembler page : pages) {
            String text = render(page.assemble(false, locale, strings, paths));
            texts.putIfAbsent(page.getPagePath().toUpperCase(Locale.ROOT), text);
            main.append("\n").append(text);
        }
        return new HelpPages(main.toString(), texts);
    }

    private String render(String raw) {
        StringBuilder out = new StringBuilder();
        for (String line : raw.replace("$", colorCode ? "\u0000" : "").split("\n", -1)) {
            if (out.length() > 0) {
                out.append("\n");
            }
            out.append(wrap(line));
        }
        String text = out.toString();
        if (colorCode) {
            StringBuilder bold = new StringBuilder();
            boolean on = false;
            for (char c : text.toCharArray()) {
                if (c == '\u0000') {
                    bold.append(on ? RESET : BOLD);
                    on = !on;
                } else {
                    bold.append(c);
                }
            }
            text = bold.toString();
        }
        return text;
    }

    private String wrap(String line) {
        if (lineSize <= 0 || line.length() <= lineSize) {
            return line;
        }
        StringBuilder out = new StringBuilder();
        String indent = line.startsWith("\t") ? "\t" : "";
        String rest = line;
        while (rest.length() > lineSize) {
            int cut = rest.lastIndexOf(' ', lineSize);
            if (cut <= indent.length()) {
                break;
            }
            out.append(rest, 0, cut).append("\n");
            rest = indent + rest.substring(cut + 1);
        }
        return out.append(rest).toString();
    }
}
