/*
 * Defines each rcv subcommand as a verb, a noun, and its required and optional options, which
 * RCVCommandBase turns into the parser grammar. RCVCommand also builds one command line as text:
 * options and flags are appended in call order, and toString puts the rcv word, the verb and the
 * noun in front of them.
 */
package oracle.dbtools.extension.rcv.commands;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.extension.rcv.commands.RCVOptions.Options;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;

/**
 * An rcv command line, built to be run elsewhere (on another node), and the list of rcv commands:
 * each a verb, a noun and the options it takes (required ones first, as marked).
 */
public class RCVCommand {

    public enum SubCommand implements Id {
        /**
         * The array holds the required options and the trailing varargs the optional ones, with
         * null standing for none. So RUN_CHECKS requires NAME and takes LOCAL, while SHOW_RMAN
         * takes no options at all.
         */
        RUN_CHECKS(RCVVerbs.RUN, "checks", new Options[] {Options.NAME}, Options.LOCAL),
        SHOW_DATABASE(RCVVerbs.SHOW, "database", null, Options.ID, Options.ENDPOINT, Options.FULL),
        CONFIGURE_DATABASE(RCVVerbs.CONFIGURE, "database", null, Options.PROTECTION_POLICY_ID,
                Options.RECOVERY_SERVICE_SUBNETS, Options.COMPARTMENT_ID, Options.PASSWORD, Options.SCHEDULED),
        FETCH_CONFIG(RCVVerbs.FETCH, "config", null, Options.SCHEDULED),
        CONFIGURE_RMAN_ENV(RCVVerbs.CONFIGURE, "rman_env", null),
        ADD_SYSBACKUP_USER(RCVVerbs.ADD, "sysbackup_user", null, Options.DB_UNIQUE_NAME, Options.ORACLE_SID,
                Options.ORACLE_HOME),
        BACKUP_DATABASE(RCVVerbs.BACKUP, "database", null, Options.LEVEL),
        CONFIGURE_AUTHENTICATION(RCVVerbs.CONFIGURE, "authentication", new Options[] {Options.METHOD},
                Options.OCI_CONFIG, Options.PROFILE_NAME),
        SHOW_RESTORE_RANGE(RCVVerbs.SHOW, "restore_range", null),
        CONFIGURE_RMAN(RCVVerbs.CONFIGURE, "rman", new Options[] {Options.CONFIG_NAME, Options.CONFIG_VALUE}),
        ADD_SCHEDULE(RCVVerbs.ADD, "schedule", null, Options.JOB_TYPE, Options.INTERVAL, Options.START, Options.LOCAL),
        CONFIGURE_SCHEDULE(RCVVerbs.CONFIGURE, "schedule", null, Options.JOB_TYPE, Options.INTERVAL, Options.START,
                Options.LOCAL),
        SHOW_RMAN(RCVVerbs.SHOW, "rman", null),
        SHOW_SCHEDULE(RCVVerbs.SHOW, "schedule", null),
        ADD_RECOVERY_SERVICE_SUBNET(RCVVerbs.ADD, "recovery_service_subnet", new Options[] {Options.SUBNET_ID, Options.NAME},
                Options.VCN_ID, Options.COMPARTMENT_ID, Options.ENDPOINT);

        private final RCVVerbs verb;
        private final String noun;
        private final List<Options> required;
        private final List<Options> optional;

        SubCommand(RCVVerbs verb, String noun, Options[] required, Options... optional) {
            this.verb = verb;
            this.noun = noun;
            // List.of makes both lists unmodifiable and throws on a null element.
            this.required = required == null ? List.of() : List.of(required);
            this.optional = List.of(optional);
        }

        public RCVVerbs getVerb() {
            return verb;
        }

        /** The word after the verb, which the parser matches. */
        @Override
        public String getName() {
            return noun;
        }

        public List<Options> getRequiredOptions() {
            return required;
        }

        public List<Options> getOptionalOptions() {
            return optional;
        }
    }

    private final SubCommand subCommand;
    /**
     * Holds option names and values in the order they were added; toString joins them with single
     * spaces.
     */
    private final List<String> arguments = new ArrayList<>();

    public RCVCommand(SubCommand subCommand) {
        this.subCommand = subCommand;
    }

    /**
     * value must not be null. An empty value, or one holding any whitespace, is wrapped in double
     * quotes, so "my subnet" stays a single quoted argument and "" becomes a bare pair of quotes;
     * other values go in as they are.
     */
    public RCVCommand addOption(Options option, String value) {
        arguments.add("-" + option.getName());
        arguments.add(value.isEmpty() || value.matches(".*\\s.*") ? "\"" + value + "\"" : value);
        return this;
    }

    /**
     * For options that take no value, such as LOCAL, only the dash and the name are added.
     */
    public RCVCommand addFlag(Options option) {
        arguments.add("-" + option.getName());
        return this;
    }

    /** The command as typed: rcv verb noun -option value ... */
    @Override
    public String toString() {
        // With no options added, the result ends right after the noun, with no trailing space.
        StringBuilder sb = new StringBuilder(RCVGrammar.Base.RCV.getName()).append(' ')
                .append(subCommand.getVerb().getName()).append(' ').append(subCommand.getName());
        arguments.forEach(a -> sb.append(' ').append(a));
        return sb.toString();
    }
}
