/*
 * Sends RMAN configuration parameters for one protected database to the fleet engine. The Builder
 * collects the parameters either from a parsed command, as a single validated name and value, or
 * from a name/value pair or map passed in directly. When a connection is present, build also fills
 * in the database unique name and instance id from it. run can first refresh the stored
 * configuration and wallet, then opens one engine connection that every updateParameter call
 * reuses. Each parameter is sent as an init request, to obtain an agent id, followed by a
 * configure request.
 */
package oracle.dbtools.extension.rcv.workflows;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.exceptions.FleetAgentInternalException;
import oracle.dbtools.extension.rcv.models.commandengine.ConfigureRequest;
import oracle.dbtools.extension.rcv.models.commandengine.FleetEngineResponse;
import oracle.dbtools.extension.rcv.models.commandengine.InitRequest;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.extension.rcv.models.database.ProtectedDatabaseCache;
import oracle.dbtools.extension.rcv.utils.DatabaseUtils;
import oracle.dbtools.extension.rcv.utils.FleetEngine;
import oracle.dbtools.extension.rcv.workflows.updateconfiguration.UpdateConfigurationStep;
import oracle.dbtools.extension.rcv.workflows.updateconfiguration.UpdateWalletStep;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

public class ConfigureRMAN extends ProtectedDatabaseWorkflow<Void> {

    /**
     * The same pattern serves validation and output. convertTimeToZonedTime appends " VV", so the
     * stored value also carries the zone ID.
     */
    private static final String TIME_FORMAT = "HH:mm:ss";

    /**
     * Key for FleetAgentContext and the engine connection. Only the init request upper-cases it.
     */
    private String dbUniqueName;
    /**
     * Starts as an empty HashMap for the single-pair builders. The map-based builders replace it
     * with the caller's own map object, so later changes the caller makes to that map are seen by
     * run.
     */
    private Map<String, String> parameters = new HashMap<>();
    private int instanceId;
    /**
     * Assigned only in run, before the loop. updateParameter reads it, so updateParameter depends
     * on run having set it first.
     */
    private Connection fleetEngineConnection;
    private ParsedCommand command;
    private boolean fetchLatestConfig = true;
    /**
     * Field initializers run after the superclass constructor returns, so getLogger is called on
     * an initialized workflow. updateParameter logs through this field, while run uses a local of
     * its own.
     */
    private WorkflowLogger logger = getLogger();

    /**
     * Entries are lowercase because build lower-cases the option name before checking. A name in
     * this set is rejected even though it is a real parameter.
     */
    private static Set<String> nonConfigurableParameters =
            Set.of(
                    "credential_alias",
                    "db_version",
                    "backup_level_one_database",
                    "backup_level_zero_database",
                    "node_count",
                    "ocpu_per_node",
                    "rman_version",
                    "wallet_location"
            );

    /**
     * Set.of gives no fixed iteration order, so the choices joined into the error message may
     * appear in any order.
     */
    private static Set<String> configurableParameters =
            Set.of(
                    "archive_log_backup_interval",
                    "client_max_channels",
                    "compression_algorithm",
                    "encryption_algorithm",
                    "preferred_backup_db_unique_name",
                    "preferred_backup_start_time"
            );

    /**
     * Used by the connection-based builders. The unique name and instance id come from the
     * connection later, in build.
     */
    private ConfigureRMAN(Connection conn, ScriptRunnerContext ctx) {
        super(RCVCommand.SubCommand.CONFIGURE_RMAN, conn, ctx);
    }

    /**
     * Used by the name-based builders, which have no connection. The caller must supply the unique
     * name and instance id.
     */
    private ConfigureRMAN(String dbUniqueName, ScriptRunnerContext ctx) {
        super(RCVCommand.SubCommand.CONFIGURE_RMAN, dbUniqueName, ctx);
    }

    public static class Builder extends Workflow.Builder<Builder> {

        private ConfigureRMAN configureRMAN;

        public Builder(ParsedCommand command, Connection conn, ScriptRunnerContext context) {
            super(command, conn, context);
            // The parameters map stays empty here. build adds the one name and value taken from
            // the command.
            configureRMAN = new ConfigureRMAN(conn, context);
        }

        /**
         * The pair goes into the default HashMap without the set or time-format checks that build
         * applies to parsed commands.
         */
        public Builder(Connection conn, ScriptRunnerContext context, String configName, String configValue) {
            super(conn, context);
            configureRMAN = new ConfigureRMAN(conn, context);
            configureRMAN.parameters.put(configName, configValue);
        }

        public Builder(Connection conn, ScriptRunnerContext context, Map<String, String> parameters) {
            super(conn, context);
            configureRMAN = new ConfigureRMAN(conn, context);
            configureRMAN.parameters = parameters;
        }


        /**
         * The builder and workflow get no connection or context. build therefore keeps the
         * dbUniqueName and instanceId given here.
         */
        public Builder(String dbUniqueName, int instanceId, Map<String, String> parameters) {
            super(null, null);
            configureRMAN = new ConfigureRMAN(dbUniqueName, null);
            configureRMAN.dbUniqueName = dbUniqueName;
            configureRMAN.parameters = parameters;
            configureRMAN.instanceId = instanceId;
        }

        public Builder(String dbUniqueName, int instanceId, String configName, String configValue) {
            super(null, null);
            configureRMAN = new ConfigureRMAN(dbUniqueName, null);
            configureRMAN.dbUniqueName = dbUniqueName;
            configureRMAN.instanceId = instanceId;
            configureRMAN.parameters.put(configName, configValue);
        }

        /**
         * Passing false skips both refresh steps in run, so only the parameters are sent.
         */
        public Builder fetchLatestConfig(boolean fetch) {
            configureRMAN.fetchLatestConfig = fetch;
            return this;
        }

        @Override
        public ConfigureRMAN build() {

            ParsedCommand command = getParsedCommand();

            if (command != null) {

                String name = command.getOptionValue(RCVOptions.Options.CONFIG_NAME);
                String value = command.getOptionValue(RCVOptions.Options.CONFIG_VALUE);

                // Names are checked case-insensitively. configurableParameters only lists choices
                // in the error, so names in neither set, such as lib_ra_location, pass through.
                if (nonConfigurableParameters.contains(name.toLowerCase())) {
                    throw Result.invalidOptionException(
                            RcvMessages.format("WF_NON_CONFIGURABLE_PARAMETER", name, String.join(", ", configurableParameters))
                    );
                }
                // The time is validated and then stored with the system zone ID appended. With
                // zone America/New_York, "02:30:00" becomes "02:30:00 America/New_York".
                if (name.equalsIgnoreCase("preferred_backup_start_time")) {
                    if (!isValidTimeFormat(value)) {
                        throw Result.invalidOptionException(
                                RcvMessages.format("WF_INVALID_PARAMETER_VALUE_1", name, TIME_FORMAT)
                        );
                    }
                    // Only this parameter is rewritten. For example, "06:00:00" on a host in zone
                    // UTC becomes "06:00:00 UTC".
                    value = convertTimeToZonedTime(value);
                } else if (name.equalsIgnoreCase("lib_ra_location")) {
                    // The library path must exist on this machine when the command is built.
                    if (!Files.exists(Paths.get(value))) {
                        String error = RcvMessages.format("WF_NONEXISTENT_FILE", value);
                        throw Result.invalidOptionException(error);
                    }
                }

                // Stored under the name as typed; case is not normalized.
                configureRMAN.parameters.put(name, value);

            }

            // A connection overrides dbUniqueName and instanceId. The name-based builders pass no
            // connection, so their values stay.
            Connection conn = configureRMAN.getConnection();
            if (conn != null) {
                // The instance id comes from the connected node, so the init request is tied to
                // that node.
                configureRMAN.dbUniqueName = RCVCommandBase.getDbUniqueName(conn);
                configureRMAN.instanceId = DatabaseUtils.getNodeId(conn);
            }

            return configureRMAN;
        }

        @Override
        public Builder self() {
            return this;
        }

    }

    @Override
    public Void run() {
        WorkflowLogger logger = getLogger();
        logger.info("Log file: " + logger.getLogFile());

        // The cache is used only for its OCID, which the configuration refresh step needs.
        ProtectedDatabaseCache cache = FleetAgentContext.get(dbUniqueName).getProtectedDatabaseCache();

        // Defaults to true. The configuration and wallet are refreshed before any parameter is
        // sent.
        if (fetchLatestConfig) {
            // Fetch latest RMAN config
            new UpdateConfigurationStep(dbUniqueName, cache.getOcid(), logger).run();

            // Fetch latest wallet
            new UpdateWalletStep(dbUniqueName, logger).run();
        }

        // One connection is obtained after the refresh steps and shared by every parameter update
        // in the loop.
        fleetEngineConnection = FleetEngine.getEngineConnection(dbUniqueName);

        // HashMap iteration order is unspecified, so parameters are sent in no fixed order. The
        // first failure throws and leaves the remaining ones unsent.
        for (String name : parameters.keySet()) {
            // Entries with a null value are skipped, so null never clears a setting.
            if (parameters.get(name) != null) {
                updateParameter(name, parameters.get(name));
            }
        }

        // The result type is Void, so null is the only value that can be returned.
        return null;
    }

    /**
     * Each parameter gets its own init call to obtain an agent id, followed by one configure
     * request.
     */
    private void updateParameter(String configName, String configValue) {
        // Declared outside the try so the agent id can be read after the SQLException handler,
        // which always throws.
        FleetEngineResponse<Integer> response;
        try {
            // Initiate the API
            InitRequest initRequest = new InitRequest.Builder(fleetEngineConnection,
                    dbUniqueName.toUpperCase(), instanceId, logger.getLogger())
                    .build();

            // Maximum two attempts
            response = FleetEngine.retry(2, initRequest);

            FleetEngineResponse.Status status = response.getStatus();
            // Any status other than SUCCESS stops here, before the data is checked, and the
            // server's own message is passed on.
            if (!status.equals(FleetEngineResponse.Status.SUCCESS)) {
                throw Result.fengServerResponseException(response.getMessage());
            }

            // Verify there is a data object
            if (response.getData() == null) {
                throw Result.fengServerResponseException(
                        RcvMessages.format("FENG_SERVER_INITIATE_ERROR_MSG")
                );
            }

        } catch (SQLException e) {
            // The SQL failure is logged before it is wrapped, so its stack trace reaches the
            // workflow log even though callers see only the wrapping exception.
            logException(e);
            throw new FleetAgentInternalException(RcvMessages.format("FENG_INIT_CONNECTION_ERROR_MSG"), e);
        }

        // getData was checked for null above, so unboxing cannot throw here.
        int agentId = response.getData();

        try {
            // Unlike the init request, the unique name is passed as stored, not upper-cased. For
            // "orcl", init gets "ORCL" and configure gets "orcl".
            ConfigureRequest configureRequest = new ConfigureRequest.Builder(fleetEngineConnection,
                    dbUniqueName, agentId, configName, configValue, logger.getLogger()).build();

            FleetEngineResponse<Void> configureResponse = configureRequest.execute();
            FleetEngineResponse.Status status = configureResponse.getStatus();
            if (!status.equals(FleetEngineResponse.Status.SUCCESS)) {
                String responseMessage =  configureResponse.getMessage();
                // A null server message becomes an empty string in the error, while the parameter
                // name and status are always included.
                throw Result.fengServerResponseException(
                        RcvMessages.format("FENG_SERVER_CONFIGURE_ERROR_MSG",
                                configName,
                                status.toString(),
                                (responseMessage == null) ? "" : responseMessage)
                );
            }

            // Logged once per parameter. A loop with three parameters logs it three times only if
            // all three succeed.
            logger.log(Level.FINE, "Successfully updated config");
        } catch (SQLException e) {
            logException(e);
            // The same wrapping happens as for init, but with a configure-specific message, so the
            // two failure points can be told apart.
            throw new FleetAgentInternalException(RcvMessages.format("FENG_CONFIGURE_ERROR_MSG"), e);
        }
    }

    /**
     * Strict HH:mm:ss with two digits per field. "2:30:00", "02:30" and blank input all return
     * false.
     */
    private static boolean isValidTimeFormat(String timestamp) {
        // This check keeps null from reaching LocalTime.parse and turns whitespace-only input into
        // a plain false.
        if (timestamp == null || timestamp.trim().isEmpty()) {
            return false;
        }
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(TIME_FORMAT);
        try {
            // The result is discarded. The parse only decides validity, and any field out of range
            // or any extra or missing character throws.
            LocalTime.parse(timestamp, formatter);
            return true;
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    private static String convertTimeToZonedTime(String timestamp) {
        if (!isValidTimeFormat(timestamp)) {
            // Returns null on invalid input. build validates first, so that path is not reached
            // from build.
            return null;
        }
        // The input is parsed again here rather than reusing the check's result, because
        // isValidTimeFormat returns only a boolean.
        DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern(TIME_FORMAT);
        LocalTime localTime = LocalTime.parse(timestamp, inputFormatter);
        // The fixed date only anchors the time to a zone. The output holds just the time and zone
        // ID.
        LocalDate arbitraryDate = LocalDate.of(2025, 1, 1);
        LocalDateTime localDateTime = localTime.atDate(arbitraryDate);
        // The JVM's default zone, not the database's, decides the zone ID stored with the time.
        ZoneId zone = ZoneId.systemDefault();
        ZonedDateTime zonedDateTime = localDateTime.atZone(zone);
        // VV prints the zone ID rather than an offset. For example, 02:30 with zone Asia/Tokyo
        // gives "02:30:00 Asia/Tokyo".
        DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern(TIME_FORMAT + " VV");
        return zonedDateTime.format(outputFormatter);
    }
}
