package oracle.dbtools.raptor.newscriptrunner.commands.settings.global;

import oracle.dbtools.raptor.newscriptrunner.commands.settings.capabilities.EventsHandler;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.capabilities.SetCapability;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.capabilities.ShowCapability;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.capabilities.StoreCapability;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;

/**
 * The settings for GLOBAL settings namespace
 * 
 */
public class GlobalOptions {

    /*
     * FEEDBACK option, used for setting
     * FEEDBACK/FEEDBAC/FEEDBA/FEEDB/FEED
     */
    // @formatter:off
    private static final Option<String> FEEDBACK = Factory.option(GlobalId.FEEDBACK)
            .abbrevs("feedbac", "feedba", "feedb", "feed")
            .dataType(String.class).capability(
                    SetCapability.builder().handler(EventsHandler.of(EventsHandler.EventType.HANDLE_EVENT, SetFeedBack::handleSetFeedback)).build())
            .capability(ShowCapability.builder().formatter(SetFeedBack::showFormat).build())
            .capability(StoreCapability.builder().formatter(SetFeedBack::storeFormat).build()).build();
    // @formatter:on

    /*
     * SQLFORMAT option: the format of a query's rows, csv, else columns
     */
    private static final Option<String> SQLFORMAT = Factory.option(GlobalId.SQLFORMAT).dataType(String.class).defaultValue("default").build();

    /**
     * Create a new Type Definition for the GLOBAL namespace/type
     */
    public static Type createType() {
        // The GLOBAL type holds only FEEDBACK, so a new global option reaches the type only if it
        // is also added here.
        return Factory.type(GlobalId.GLOBAL).add(FEEDBACK).add(SQLFORMAT).build();
    }

    /**
     * The possible Type/Type Id values for non-namespaces/types
     */
    private static enum GlobalId implements Id {
        /**
         * GLOBAL names the type and FEEDBACK names its one option. Both ids are handed to Factory
         * above.
         */
        GLOBAL, FEEDBACK, SQLFORMAT;
    }
}
