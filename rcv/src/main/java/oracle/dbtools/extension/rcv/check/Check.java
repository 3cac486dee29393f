package oracle.dbtools.extension.rcv.check;

import java.sql.Connection;

import oracle.dbtools.extension.rcv.logging.LogManager;
import oracle.dbtools.extension.rcv.utils.DatabaseUtils;
import oracle.dbtools.extension.rcv.workflows.WorkflowLogger;

/**
 * Abstract class that represents any check that can be run by the RCV extension.
 */
public abstract class Check {

  private String name;
  private CheckId id;
  private CheckResult.Status status;
  private WorkflowLogger logger;
  private Connection conn;
  private boolean runOnRemoteNodes;

  /**
   * Constructor that creates a new check by the given name and id.
   *
   * @param conn The database connection.
   * @param name The name of the check.
   * @param id   The ID of the check.
   */
  public Check(Connection conn, String name, CheckId id) {
    this(conn, name, id, false);
  }

  /**
   * runOnRemoteNodes only records the choice; ClusterWideCheck is what runs a check on other
   * nodes.
   */
  public Check(Connection conn, String name, CheckId id, boolean runOnRemoteNodes) {
    this.conn = conn;
    this.name = name;
    this.id = id;
    this.runOnRemoteNodes = runOnRemoteNodes;
  }

  /**
   * Runs the check and returns the result of the check.
   *
   * @return The result of the check.
   */
  public abstract CheckResult run();

  public String getName() {
    return name;
  }

  public CheckId getId() {
    return id;
  }

  public boolean runOnRemoteNodes() {
    return runOnRemoteNodes;
  }

  public CheckResult.Status getStatus() {
    return status;
  }

  /**
   * Created lazily on first use and then reused. The log file is keyed by the lower-cased check id
   * and the database unique name from conn.
   */
  public WorkflowLogger getLogger() {
    if (logger == null) {
      String logFile = LogManager.getLogFile(id.toString().toLowerCase(), DatabaseUtils.getDbUniqueName(conn));
      logger = LogManager.getLogger(logFile);
    }
    return logger;
  }

  public void setLogger(WorkflowLogger logger) {
    this.logger = logger;
  }
}
