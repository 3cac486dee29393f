/*
 * Holds the file layout and naming rules for one protected database, keyed by its unique name. get
 * returns one shared instance per name from a concurrent map, so each directory and ora file path
 * is computed once in the constructor and never refreshed. The wallet location and protected
 * database cache are looked up through RCVCommandBase on each call instead. Static helpers derive
 * connection and job names and create the database's directories on disk.
 */
package oracle.dbtools.extension.rcv.models.database;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ConcurrentHashMap;

import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.models.jobs.JobType;
import oracle.dbtools.extension.rcv.workflows.Result;

public class FleetAgentContext {

  /**
   * Process-wide and never cleared, so a context lives as long as the class does.
   */
  private static ConcurrentHashMap<String,FleetAgentContext> agentContextMap = new ConcurrentHashMap<>();
  private String dbUniqueName;

  private String metadataDirectory;
  private String scriptsDirectory;
  private String logsDirectory;
  private String taskLogsDirectory;
  private String locksDirectory;
  private String networkDirectory;

  private String rcvConfFile;
  private String tnsnamesPath;
  private String dbnamesPath;
  private String sqlnetPath;

  private String connectionName;

  /**
   * Only three job types are listed; REMOVE_METADATA_DIR is handled by getJobName but is not in
   * this array.
   */
  private static JobType[] jobTypes =
  {
    JobType.BACKUP,
    JobType.ROTATE_VPC_CREDS,
    JobType.REMOVE_LOGS,
  };

  private FleetAgentContext(String dbUniqueName) {
    this.dbUniqueName = dbUniqueName;
    this.metadataDirectory = RCVCommandBase.getProtectedDatabaseMetadataDirectory(dbUniqueName);
    this.scriptsDirectory = RCVCommandBase.getScriptsDirectory(dbUniqueName);
    this.logsDirectory = RCVCommandBase.getLogDirectory(dbUniqueName);
    // With a Unix-style separator, a logs directory of L gives L/tasks; the same join builds the
    // four ora and conf paths under the network directory.
    this.taskLogsDirectory = String.join(File.separator,this.logsDirectory,"tasks");
    this.locksDirectory = RCVCommandBase.getLocksDirectory(dbUniqueName);
    this.networkDirectory = RCVCommandBase.getNetworkDirectory(dbUniqueName);
    this.tnsnamesPath = String.join(File.separator,this.networkDirectory,"tnsnames.ora");
    this.sqlnetPath = String.join(File.separator,this.networkDirectory,"sqlnet.ora");
    this.dbnamesPath = String.join(File.separator,this.networkDirectory,"dbnames.ora");
    this.rcvConfFile = String.join(File.separator,this.networkDirectory,"rcv.conf.txt");
    this.connectionName = FleetAgentContext.getConnectionName(dbUniqueName);
  }

  public static FleetAgentContext get(String dbUniqueName) {
    // computeIfAbsent runs the constructor at most once per key even with concurrent callers, so
    // all callers share one instance.
    return agentContextMap.computeIfAbsent(dbUniqueName, FleetAgentContext::new);
  }

  public String getDbUniqueName() {
    return this.dbUniqueName;
  }

  public String getWalletLocation() {
    return RCVCommandBase.getProtectedDatabaseCache(dbUniqueName).getWalletLocation();
  }

  public String getMetadataDirectory() {
    return this.metadataDirectory;
  }

  public String getScriptsDirectory() {
    return this.scriptsDirectory;
  }

  public String getLogsDirectory() {
    return this.logsDirectory;
  }

  public String getLocksDirectory() {
    return this.locksDirectory;
  }

  public String getTnsAdmin() {
    return this.networkDirectory;
  }

  public String getTnsnamesPath() {
    return this.tnsnamesPath;
  }

  public String getDbNamesPath() {
    return this.dbnamesPath;
  }

  public String getSqlnetPath() {
    return this.sqlnetPath;
  }

  public String getConnectionName() {
    return this.connectionName;
  }

  public static String getConnectionName(String dbUniqueName) {
    // Lowercased, unlike job names: "ORCL" gives "orcl_rcv_conn".
    return dbUniqueName.toLowerCase()+"_rcv_conn";
  }

  public String getJobName(JobType type) {
    return getJobName(this.dbUniqueName,type);
  }

  public static String getJobName(String dbUniqueName, JobType type) {
    // The case of the unique name is kept: "ORCL" with BACKUP gives "ORCL_rcv_backup"; a type
    // without a case here falls through to null.
    switch (type) {
      case BACKUP:
        return dbUniqueName+"_rcv_backup";
      case ROTATE_VPC_CREDS:
        return dbUniqueName+"_rcv_rotate_vpc_creds";
      case REMOVE_METADATA_DIR:
        return dbUniqueName+"_rcv_remove_metadata_dir";
      case REMOVE_LOGS:
        return dbUniqueName+"_rcv_remove_logs";
    }
    return null;
  }

  public ProtectedDatabaseCache getProtectedDatabaseCache() {
    return RCVCommandBase.getProtectedDatabaseCache(dbUniqueName);
  }

  public static boolean createDatabaseDirectory(String dbUniqueName) {
    boolean updated = false;
    String[] directories = {
      RCVCommandBase.getProtectedDatabaseMetadataDirectory(dbUniqueName),
      RCVCommandBase.getNetworkDirectory(dbUniqueName),
      RCVCommandBase.getWalletDirectory(dbUniqueName),
      RCVCommandBase.getScriptsDirectory(dbUniqueName),
      RCVCommandBase.getLogDirectory(dbUniqueName),
      RCVCommandBase.getLocksDirectory(dbUniqueName)
    };

    // Null entries are skipped and existing directories left alone, so the method can be rerun;
    // createDirectories also makes missing parents.
    for (String d : directories) {
      if (d != null) {
        Path path = Paths.get(d);
        if (!Files.exists(path)) {
          try {
            Files.createDirectories(path);
            updated = true;
          } catch (IOException e) {
            // The first failure ends the loop, leaving directories made earlier in place.
            throw Result.directoryCreationError(d, e);
          }
        }
      }
    }
    // True when at least one directory was created in this call.
    return updated;
  }

  public String getTaskLogsDirectory() {
    return this.taskLogsDirectory;
  }

  public String getRcvConfFile() {
    return this.rcvConfFile;
  }

  public static JobType[] getJobTypes() {
    // Returns the shared static array itself, so writes to it change what later callers get.
    return FleetAgentContext.jobTypes;
  }

}
