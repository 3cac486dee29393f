/*
 * Defines the options the rcv commands accept and turns each into a parser option. Every constant
 * carries the Java type of its value, and toOption reads that type to decide whether the option is
 * a flag or takes a typed value, adding the required mark only when asked.
 */
package oracle.dbtools.extension.rcv.commands;

import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.OptionBuilder;

/**
 * The options of the rcv commands (-name value, or -name for a flag).
 */
public final class RCVOptions {
    private RCVOptions() {
    }

    public enum Options implements Id {
        NAME(String.class), LOCAL(Boolean.class), ENDPOINT(String.class), ID(String.class), FULL(Boolean.class),
        PROTECTION_POLICY_ID(String.class), RECOVERY_SERVICE_SUBNETS(List.class), COMPARTMENT_ID(String.class),
        PASSWORD(Boolean.class), SCHEDULED(Boolean.class), DB_UNIQUE_NAME(String.class), ORACLE_SID(String.class),
        ORACLE_HOME(String.class), LEVEL(Integer.class), INTERVAL(Integer.class), START(Integer.class),
        METHOD(String.class), OCI_CONFIG(String.class), PROFILE_NAME(String.class), CONFIG_NAME(String.class),
        CONFIG_VALUE(String.class), JOB_TYPE(String.class), VCN_ID(String.class), SUBNET_ID(String.class);

        private final Class<?> dataType;

        Options(Class<?> dataType) {
            this.dataType = dataType;
        }

        /**
         * A flag is any constant typed Boolean, which here means LOCAL, FULL, PASSWORD and
         * SCHEDULED.
         */
        public boolean isFlag() {
            return dataType == Boolean.class;
        }

        /** The parser's option, required or not. */
        public Option<?> toOption(boolean required) {
            OptionBuilder<Object> builder = Factory.option(this);
            if (isFlag()) {
                // A flag takes no value, so FALSE is set as its default for when it is left out.
                builder.flag().defaultValue(Boolean.FALSE);
            } else {
                // Other options are typed by their constant's class, e.g. LEVEL as Integer and
                // RECOVERY_SERVICE_SUBNETS as List.
                builder.dataType(dataType);
            }
            if (required) {
                builder.required();
            }
            return builder.build();
        }
    }
}
