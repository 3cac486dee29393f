/*
 * Runs srvctl config scan under the given Oracle home and reads the SCAN name and its network
 * number from the output.
 */
package oracle.dbtools.extension.rcv.models;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.extension.rcv.models.systemcommands.SystemCommand;
import oracle.dbtools.extension.rcv.utils.DatabaseUtils;

/**
 * The cluster's single client access name, as `srvctl config scan` shows it.
 */
public class SCAN {
    /**
     * Multiline and case-insensitive; matches a line like 'SCAN name: scan1, Network: 1', taking
     * the name up to the first comma or space, then the number.
     */
    private static final Pattern NAME = Pattern.compile("(?im)^SCAN name:\\s*([^,\\s]+),\\s*Network:\\s*(\\d+)");
    private final String name;
    private final int networkNum;

    private SCAN(String name, int networkNum) {
        this.name = name;
        this.networkNum = networkNum;
    }

    public static Optional<SCAN> getInstance(String oracleHome) {
        Optional<SystemCommand.ExecutionResult> result = DatabaseUtils.srvctl(oracleHome, "config", "scan");
        // With no srvctl result the matcher gets empty text, so the method returns empty.
        Matcher m = NAME.matcher(result.map(SystemCommand.ExecutionResult::getOutput).orElse(""));
        // Only the first matching line is used.
        return m.find() ? Optional.of(new SCAN(m.group(1), Integer.parseInt(m.group(2)))) : Optional.empty();
    }

    public String getName() {
        return name;
    }

    public int getNetworkNum() {
        return networkNum;
    }
}
