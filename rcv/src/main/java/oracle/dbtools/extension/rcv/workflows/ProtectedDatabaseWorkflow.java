package oracle.dbtools.extension.rcv.workflows;

import java.sql.Connection;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * A workflow on a database protected by the recovery service: its OCID comes from the
 * protected-database cache of its metadata folder.
 */
public abstract class ProtectedDatabaseWorkflow<T> extends Workflow<T> {

    protected ProtectedDatabaseWorkflow(RCVCommand.SubCommand subCommand, Connection conn, ScriptRunnerContext ctx) {
        super(subCommand, conn, ctx);
    }

    protected ProtectedDatabaseWorkflow(RCVCommand.SubCommand subCommand, String dbUniqueName, ScriptRunnerContext ctx) {
        super(subCommand, dbUniqueName, ctx);
    }

    public String getProtectedDatabaseOcid() {
        return FleetAgentContext.get(getDbUniqueName()).getProtectedDatabaseCache().getOcid();
    }
}
