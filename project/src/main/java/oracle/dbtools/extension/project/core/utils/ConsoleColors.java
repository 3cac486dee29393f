package oracle.dbtools.extension.project.core.utils;

/**
 * ANSI colours of the messages printed to the console.
 */
public enum ConsoleColors {
    RESET("\033[0m"),
    RED("\033[0;31m"),
    YELLOW("\033[0;33m"),
    RED_BOLD("\033[1;31m"),
    YELLOW_BOLD("\033[1;33m"),
    CYAN_BOLD("\033[1;36m"),
    GREEN_BOLD("\033[1;32m");

    private final String code;

    ConsoleColors(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
