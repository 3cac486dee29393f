/*
 * Checks, only for API-key OCI authentication, that the OCI config file and the key file both have
 * 600 permissions. It returns ALERT for the first file that fails, FAIL if the test throws, and
 * PASS otherwise, including for any other authentication method. The check is flagged to run on
 * remote nodes too.
 */
package oracle.dbtools.extension.rcv.check.health;

import java.sql.Connection;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.check.Check;
import oracle.dbtools.extension.rcv.check.CheckId;
import oracle.dbtools.extension.rcv.check.CheckResult;
import oracle.dbtools.extension.rcv.models.GlobalMetadata;
import oracle.dbtools.extension.rcv.models.OCIAuthentication;
import oracle.dbtools.extension.rcv.utils.FilePermissions;
import oracle.dbtools.extension.rcv.workflows.WorkflowLogger;
import oracle.dbtools.extension.rcv.workflows.check.rtrt.CheckMessages;

public class FilePermissionsHealthCheck extends Check {
  private Connection conn;
  private WorkflowLogger logger;
  public static final String NAME = "File Permissions Health Check";

  public FilePermissionsHealthCheck(Connection conn) {
    super(conn, NAME, CheckId.FILE_PERMISSIONS, true);
    this.conn = conn;
    // Fetching the logger here builds its log file name from the database unique name, which is
    // read through conn.
    logger = getLogger();
  }

  @Override
  public CheckResult run() {
    GlobalMetadata globalMetadata = GlobalMetadata.load();
    OCIAuthentication authentication = globalMetadata.getAuthentication();
    if (authentication.getMethod().equals(OCIAuthentication.Method.API_KEY)) {
      try {
        if (!FilePermissions.is600(authentication.getConfigFile())) {
          String error = CheckMessages.format("FILE_PERMISSIONS_CONFIG_FILE_INSECURE",
                  authentication.getConfigFile(), authentication.getKeyFile());
          // The config-file message names the key file as well; the key file is not tested when
          // this returns.
          return new CheckResult(CheckResult.Status.ALERT, error);
        }
        if (!FilePermissions.is600(authentication.getKeyFile())) {
          String error = CheckMessages.format("FILE_PERMISSIONS_INSECURE",
                  authentication.getKeyFile());
          return new CheckResult(CheckResult.Status.ALERT, error);
        }
      } catch (Exception e) {
        logger.log(Level.SEVERE, "ERROR: " + e.getMessage());
        return new CheckResult(CheckResult.Status.FAIL, CheckMessages.format("FILE_PERMISSIONS_UNABLE_TO_VERIFY"));
      }
    }
    // PASS carries null details.
    return new CheckResult(CheckResult.Status.PASS, null);
  }
}
