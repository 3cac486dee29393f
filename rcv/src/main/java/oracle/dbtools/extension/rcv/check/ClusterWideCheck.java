/*
 * Runs one Check on the local node and then on each remote host of the database, collecting one
 * CheckResult per host name, and folds such a map into a single result. Remote runs save a named
 * connection, copy it to the host over SSH, run the check's SQL script through an RCV run-checks
 * command, and parse the Status and Details lines it prints. A remote host whose SSH password has
 * expired, whose command returns non-zero, or whose output holds no status gets a FAIL result
 * rather than an exception.
 */
package oracle.dbtools.extension.rcv.check;

import java.io.File;
import java.sql.Connection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.exceptions.SftpFileCopyException;
import oracle.dbtools.extension.rcv.exceptions.SshPasswordExpired;
import oracle.dbtools.extension.rcv.models.RCVContext;
import oracle.dbtools.extension.rcv.models.database.Database;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.extension.rcv.models.systemcommands.SystemCommand;
import oracle.dbtools.extension.rcv.utils.NamedConnectionsManager;
import oracle.dbtools.extension.rcv.utils.SshHelper;
import oracle.dbtools.extension.rcv.workflows.check.rtrt.CheckMessages;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public class ClusterWideCheck {

  private Check check;

  /**
   * Alternation of every Status constant name, such as PASS|FAIL|ALERT, built from values() so a
   * newly added status is matched without editing the regex.
   */
  private static final String statusPattern = String.join("|", Arrays.stream(CheckResult.Status.values())
          .map(CheckResult.Status::name)
          .toArray(String[]::new));
  /**
   * Matches a whole line ending in "Status:" and one status name, with any prefix allowed; a
   * trailing space or carriage return after the name stops the match, and group 1 goes to
   * Status.valueOf.
   */
  private static final String checkStatusRegex = "^.*Status:\\s*("+ statusPattern + ")$";

  /**
   * Group 1 takes everything after "Details:" on the line; when several lines match, the last one
   * wins.
   */
  private static final String checkDetailsRegex = "^.*Details:\\s*(.*)";
  private static final Pattern checkStatusPattern = Pattern.compile(checkStatusRegex);

  private static final Pattern checkDetailsPattern = Pattern.compile(checkDetailsRegex);
  public ClusterWideCheck(Check check) {
    this.check = check;
  }

  public Map<String, CheckResult> run(Connection conn, ScriptRunnerContext ctx) {
    String dbUniqueName = RCVCommandBase.getDbUniqueName(conn);
    Database db = RCVCommandBase.getDatabase(conn);
    CheckId checkId = check.getId();
    Logger logger = check.getLogger().getLogger();
    // The local result is stored under the local host name, so the map has one entry per node.
    CheckResult localResult = check.run(); // run on local node first
    HashMap<String, CheckResult> checkResults = new HashMap<>();
    checkResults.put(RCVContext.getLocalHost(), localResult);

    FleetAgentContext fleetAgentContext = FleetAgentContext.get(dbUniqueName);
    String connectionName = fleetAgentContext.getConnectionName();
    //create a named connection for this db
    NamedConnectionsManager.saveConnection(conn, ctx, connectionName);

    // The remote command names the check by its enum constant and sets the LOCAL flag.
    RCVCommand rcvCommand = new RCVCommand(RCVCommand.SubCommand.RUN_CHECKS)
            .addOption(RCVOptions.Options.NAME, checkId.name())
            .addFlag(RCVOptions.Options.LOCAL);

    // For example, a scripts directory of /opt/rcv and check FILE_PERMISSIONS gives
    // /opt/rcv/FILE_PERMISSIONS.sql on Unix.
    String scriptPath = String.join(File.separator, fleetAgentContext.getScriptsDirectory(), checkId.name()) + ".sql";
    List<String> remoteHosts = db.getDatabaseMetadataCache().getRemoteHostNames();

    for (String remoteHost : remoteHosts) {
      SshHelper sshHelper = RCVContext.getSshConnection(remoteHost, logger);
      try {
        NamedConnectionsManager.propagateNamedConnection(connectionName, sshHelper);
      } catch (SshPasswordExpired e) {
        // Skip remote check if SSH password has expired
        checkResults.put(remoteHost, new CheckResult(CheckResult.Status.FAIL, CheckMessages.format("EXPIRED_SSH_PASSWORD", remoteHost)));
        continue;
      } catch (SftpFileCopyException e) {
        // Despite the connections file not being propagated correctly, the check can still be executed.
      }
      SystemCommand.ExecutionResult result = sshHelper.executeRcvCommand(connectionName, rcvCommand, scriptPath);
      String output = result.getOutput();
      logger.log(Level.FINE, "Running check on " + remoteHost);
      logger.log(Level.FINE, output);
      if (result.getReturnCode() == 0) {
        CheckResult.Status checkStatus = null;
        String details = "";
        // Only text after the first occurrence of the check's name is parsed; if the name is
        // absent, nothing is parsed and the code falls through to the fallback below. For example,
        // "...File Permissions Health Check\nStatus: ALERT\nDetails: x" yields ALERT with details
        // "x".
        int i = output.indexOf(check.getName());
        String checkOutput = i < 0 ? "" : output.substring(i + check.getName().length());
        String[] lines = checkOutput.split("\n");
        for (String line: lines) {
          Matcher statusMatcher = checkStatusPattern.matcher(line);
          Matcher detailsMatcher = checkDetailsPattern.matcher(line);
          if (statusMatcher.matches()) {
            checkStatus = CheckResult.Status.valueOf(statusMatcher.group(1));
          } else if (detailsMatcher.matches()) {
            details = detailsMatcher.group(1);
          }
        }
        if (checkStatus != null) {
          checkResults.put(remoteHost, new CheckResult(checkStatus, details));
          continue;
        }
        //if this is reached, check could have failed.
        output = output.toLowerCase();
        if (output.contains("fail") || output.contains("error")) {
          checkResults.put(remoteHost, new CheckResult(CheckResult.Status.FAIL, "Failed to run check on node " + remoteHost));
        } else {
          checkResults.put(remoteHost, new CheckResult(CheckResult.Status.FAIL, "No check status in the output of node " + remoteHost));
        }
      } else {
        CheckResult checkResult = new CheckResult(CheckResult.Status.FAIL, "Failed to run check on node " + remoteHost);
        checkResults.put(remoteHost, checkResult);
      }

    }
    return checkResults;
  }

  /**
   * A single entry is returned unchanged, so an ALERT survives in the non-RAC case. With several
   * entries only FAIL counts: {n1: ALERT, n2: PASS} gives PASS, {n1: PASS, n2: FAIL} gives "Check
   * failed on the following nodes: [n2]". An empty map also gives PASS.
   */
  public static CheckResult aggregateResults(Map<String, CheckResult> checkResultMap) {
    if (checkResultMap.size() == 1) {
      // Account for non-RAC case.
      return checkResultMap.values().iterator().next();
    }
    List<String> failedNodes = checkResultMap.keySet().stream()
            .filter(node -> checkResultMap.get(node).getStatus().equals(CheckResult.Status.FAIL))
            .collect(Collectors.toList());
    if (failedNodes.isEmpty()) {
      return new CheckResult(CheckResult.Status.PASS, "Check passed on all nodes.");
    } else {
      String msg = "Check failed on the following nodes: " + failedNodes;
      return new CheckResult(CheckResult.Status.FAIL, msg);
    }

  }
}
