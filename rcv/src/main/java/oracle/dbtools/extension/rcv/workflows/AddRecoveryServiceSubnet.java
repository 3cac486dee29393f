/*
 * Creates a recovery service subnet for a given network subnet and waits for it to reach the
 * Active lifecycle state. The Builder fills the target fields either from parsed command options
 * or from explicit constructor and setter values. run() calls initState() before the create
 * request, and initState() builds the recovery client that the request needs. initState() picks
 * the endpoint, falling back to the protected-database cache when none was given, and fills a
 * missing VCN or compartment ID by looking up the subnet through the virtual network client. After
 * creation, run() re-reads the subnet through a wait call and throws a result for any state other
 * than Active.
 */
package oracle.dbtools.extension.rcv.workflows;

import com.oracle.bmc.core.model.Subnet;
import com.oracle.bmc.model.BmcException;
import com.oracle.bmc.recovery.model.LifecycleState;
import com.oracle.bmc.recovery.model.RecoveryServiceSubnet;

import java.io.File;
import java.sql.Connection;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.models.GlobalMetadata;
import oracle.dbtools.extension.rcv.models.database.Database;
import oracle.dbtools.extension.rcv.models.database.ProtectedDatabaseCache;
import oracle.dbtools.extension.rcv.oci.RecoveryClientManager;
import oracle.dbtools.extension.rcv.oci.VirtualNetworkClientManager;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

public class AddRecoveryServiceSubnet extends Workflow<RecoveryServiceSubnet> {
	private String vcnId;
	private String subnetId;
	private String displayName;
	private String compartmentId;
	private String endpoint;

	private RecoveryClientManager recoveryClientManager;
	private VirtualNetworkClientManager virtualNetworkClientManager;
	private Database database;
	private RecoveryServiceSubnet recoveryServiceSubnet;
	private static GlobalMetadata globalMetadata = GlobalMetadata.load();
	private Connection conn;


	private AddRecoveryServiceSubnet(Connection conn, ScriptRunnerContext context) {
		super(RCVCommand.SubCommand.ADD_RECOVERY_SERVICE_SUBNET, conn, context);
		// Kept so initState() can find this database's unique name and cached endpoint when no
		// endpoint option was given.
		this.conn = conn;
	}

	public static class Builder extends Workflow.Builder<Builder> {

		private AddRecoveryServiceSubnet addRecoveryServiceSubnet;

		public Builder(ParsedCommand command, Connection conn, ScriptRunnerContext context) {
			super(command, conn, context);
			addRecoveryServiceSubnet = new AddRecoveryServiceSubnet(conn, context);
		}

		/**
		 * Used without a parsed command, so the name and subnet ID come straight from the caller.
		 */
		public Builder(Connection conn, ScriptRunnerContext context, String name, String subnetId) {
			super(conn, context);
			addRecoveryServiceSubnet = new AddRecoveryServiceSubnet(conn, context);
			this.addRecoveryServiceSubnet.displayName = name;
			this.addRecoveryServiceSubnet.subnetId = subnetId;
		}

		public Builder vcnId(final String vcnId) {
			this.addRecoveryServiceSubnet.vcnId = vcnId;
			return this;
		}

		public Builder compartmentId(final String compartmentId) {
			this.addRecoveryServiceSubnet.compartmentId = compartmentId;
			return this;
		}

		public Builder endpoint(final String endpoint) {
			this.addRecoveryServiceSubnet.endpoint = endpoint;
			return this;
		}

		@Override
		public AddRecoveryServiceSubnet build() {
			ParsedCommand command = getParsedCommand();
			// When a command is present, all five fields are overwritten by option values,
			// including null for absent options, so setter calls made before build() do not
			// survive.
			if (command != null) {
				this.addRecoveryServiceSubnet.vcnId = command.getOptionValue(RCVOptions.Options.VCN_ID);
				this.addRecoveryServiceSubnet.compartmentId = command.getOptionValue(RCVOptions.Options.COMPARTMENT_ID);
				this.addRecoveryServiceSubnet.subnetId = command.getOptionValue(RCVOptions.Options.SUBNET_ID);
				this.addRecoveryServiceSubnet.displayName = command.getOptionValue(RCVOptions.Options.NAME);
				this.addRecoveryServiceSubnet.endpoint = command.getOptionValue(RCVOptions.Options.ENDPOINT);
			}
			return this.addRecoveryServiceSubnet;
		}

		@Override
		public Builder self() {
			return this;
		}
	}

	@Override
	public void initState() {
		WorkflowLogger logger = getLogger();
		// With no explicit endpoint, the one cached for the protected database on this connection
		// is used, if this database is protected here.
		if (endpoint == null && conn != null && new File(ProtectedDatabaseCache.getMetadataFile(
				RCVCommandBase.getDbUniqueName(conn))).exists()) {
			// The endpoint is only looked up when the metadata file for this database's unique
			// name exists; otherwise it stays null when passed to the client manager.
			endpoint = RCVCommandBase.getDatabase(conn).getFleetAgentContext().getProtectedDatabaseCache().getEndpoint();
		}
		recoveryClientManager = new RecoveryClientManager(endpoint, logger.getLogger());

		// The network lookup happens only when at least one ID is missing; with both supplied, no
		// subnet call is made.
		if (vcnId == null || compartmentId == null) {
			// Find the subnet
			virtualNetworkClientManager = new VirtualNetworkClientManager(GlobalMetadata.load().getAuthentication(), logger.getLogger());
			Subnet subnet;
			try {
				subnet = virtualNetworkClientManager.getSubnet(subnetId);
			} catch (BmcException e) {
				if (vcnId == null) {
					throw Result.missingOptionException("Failed to find VCN ID, please provide it using -"
							+ RCVOptions.Options.VCN_ID);
				} else {
					throw Result.missingOptionException("Failed to find COMPARTMENT ID, please provide it using -"
							+ RCVOptions.Options.COMPARTMENT_ID);
				}
			}
			// A subnet that cannot be found is reported as an invalid subnet ID, with the option
			// name in lower case and the given ID.
			if (subnet == null) {
				throw Result.invalidOptionException(RcvMessages.format("WF_INVALID_SUBNET_ID_OPTION",
						RCVOptions.Options.SUBNET_ID.getName().toLowerCase(), subnetId));
			}

			// Only missing values are filled, so an ID the user supplied is kept even if it
			// differs from the subnet's own.
			if (vcnId == null) {
				this.vcnId = subnet.getVcnId();
			}
			if (compartmentId == null) {
				this.compartmentId = subnet.getCompartmentId();
			}
		}
	}

	@Override
	public RecoveryServiceSubnet run() {
		WorkflowLogger logger = getLogger();
		logger.info("Log file: "+logger.getLogFile());
		logger.log(Level.INFO, "Creating recovery service subnet");
		// Must run before the create call, because it creates recoveryClientManager and may fill
		// vcnId and compartmentId.
		initState();
		recoveryServiceSubnet = recoveryClientManager.createRecoveryServiceSubnet(vcnId, compartmentId, displayName, subnetId);

		logger.log(Level.INFO, "Verifying lifecycle state");
		// The returned object replaces the one from the create call, so the state check below sees
		// the state after the wait.
		recoveryServiceSubnet = recoveryClientManager.waitForRecoveryServiceSubnetUpdate(
				recoveryServiceSubnet, 10 * 60, 20);

		LifecycleState lifeCycleState = recoveryServiceSubnet.getLifecycleState();
		// Still Creating after the wait is reported as a timeout-style result; any other
		// non-Active state is an error that lists the actual state and both accepted states.
		if (lifeCycleState.equals(LifecycleState.Creating)) {
			throw Result.addResourceLifecycleStatusTmt("recovery_service_subnet");
		} else if (!lifeCycleState.equals(LifecycleState.Active)) {
			throw Result.verifyLifecycleStatusError("recovery_service_subnet",
				lifeCycleState.toString(), LifecycleState.Active.toString(), LifecycleState.Creating.toString());
		}
		logger.log(Level.INFO,"The recovery service subnet ID is: " + recoveryServiceSubnet.getId());
		return recoveryServiceSubnet;
	}
}
