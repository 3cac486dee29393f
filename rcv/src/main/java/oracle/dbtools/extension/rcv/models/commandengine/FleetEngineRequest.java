package oracle.dbtools.extension.rcv.models.commandengine;

import java.sql.SQLException;

/**
 * A call to the fleet engine (the recovery service's database).
 */
public interface FleetEngineRequest<T> {
    FleetEngineResponse<T> execute() throws SQLException;
}
