package oracle.dbtools.extension.rcv.models;

import java.io.File;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.extension.rcv.models.systemcommands.SystemCommand;

/**
 * The cluster's single client access name, as `srvctl config scan` shows it.
 */
public class SCAN {
    private static final Pattern NAME = Pattern.compile("(?im)^SCAN name:\\s*([^,\\s]+),\\s*Network:\\s*(\\d+)");
    private final String name;
    private final int networkNum;

    private SCAN(String name, int networkNum) {
        this.name = name;
        this.networkNum = networkNum;
    }

    public static Optional<SCAN> getInstance(String oracleHome) {
        String srvctl = String.join(File.separator, oracleHome == null ? "" : oracleHome, "bin", "srvctl");
        if (oracleHome == null || !new File(srvctl).canExecute()) {
            return Optional.empty();
        }
        SystemCommand.ExecutionResult result = new SystemCommand().setEnvironmentVariable("ORACLE_HOME", oracleHome)
                .run(srvctl, "config", "scan");
        Matcher m = NAME.matcher(result.getOutput());
        return result.getReturnCode() == 0 && m.find() ? Optional.of(new SCAN(m.group(1), Integer.parseInt(m.group(2))))
                : Optional.empty();
    }

    public String getName() {
        return name;
    }

    public int getNetworkNum() {
        return networkNum;
    }
}
