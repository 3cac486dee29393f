package oracle.dbtools.raptor.newscriptrunner.commands.settings.global;

import java.sql.Connection;
import java.text.MessageFormat;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.Messages;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.NameSpace;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.SettingPath;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.Settings;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.SettingsContext;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.capabilities.EventsHandler;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.capabilities.SetCapability;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.capabilities.ShowCapability;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.capabilities.StoreCapability;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;

/**
 * Handles the FEEDBACK setting and its FEEDBACK namespace.
 */
public class SetFeedBack extends CommandListener implements Settings.Feature {

	@Override
	public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {

	}

	@Override
	public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
	}

	private static final String SQL_ID = "sql_id";

	@Override
	public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
		String feedString;
		// This is the raw value after SET FEEDBACK. When it is absent, nothing changes, including
		// the SQL_ID flag, yet the event is still reported as handled.
		feedString = (String) cmd.getProperty("prop_file_string");
		if (feedString != null) {
			SettingsContext settingContext = SettingsContext.of(conn, ctx, cmd);

			handleSetFeedback(settingContext, feedString);
			// The SQL_ID flag follows the command text. A feedback command ending in sql_id, in
			// any case, turns it on, and every other one turns it off.
			if (cmd.getSQLOrig().toLowerCase().endsWith(SQL_ID)) {
				ctx.setFeedbackSQLID(true);
			} else {
				ctx.setFeedbackSQLID(false);
			}
		}
		// This is always true, even when handleSetFeedback rejected the value and printed an
		// error.
		return true;
	}

	/**
	 * Set feedback from the given value (ON, ONLY, OFF or a number)
	 * 
	 * @param settingsContext
	 *            the settings context
	 * @param value
	 *            non null
	 * @return true if passed
	 */
	public static boolean handleSetFeedback(final SettingsContext settingsContext, Object value) {

		// The stored codes are -1 for ON, -3 for ONLY, -2 for OFF (also from "0"), and 1 to 50000
		// for a count. A null value fails here with an unchecked exception, before any check.
		ScriptRunnerContext ctx = settingsContext.getScriptRunnerContext();
		if (value.toString().equalsIgnoreCase("on")) {
			ctx.setFeedback(-1);
		} else if (value.toString().equalsIgnoreCase("only")) {
			ctx.setFeedback(-3);
		} else if (value.toString().equalsIgnoreCase("off") || value.toString().equalsIgnoreCase("0")) {
			// allow for both 0 or off.
			ctx.setFeedback(-2);
		} else {
			// check for a  number as value
			try {
				// A non-String value throws ClassCastException and lands in the catch below as an
				// invalid value, like text that is not an int or overflows one. Negative numbers
				// parse but fail the range check.
				int feedInt = Integer.parseInt((String) value);
				// also check the range of 0 - 50000
				if( feedInt >=0 && feedInt <= 50000) {
					ctx.setFeedback(feedInt);
				}else {
					ctx.writeln(MessageFormat.format(Messages.getString("SetFeedback.invalidRange"), feedInt));
					return false;
				}
			}catch(Exception ee){
				// its not a number
				ctx.writeln(Messages.getString("SetFeedback.invalidValue"));
				return false;
			}
		}
		return true;
	}

	/**
	 * Show the feedback status.
	 * 
	 * @param settingsContext
	 *            the settings context
	 * @param path
	 *            the option path
	 * @param value
	 *            the current value
	 * @return the string to print
	 */
	public static String showFormat(final SettingsContext settingsContext, final SettingPath path, Object value) {
		ScriptRunnerContext ctx = settingsContext.getScriptRunnerContext();
		// This reads the stored property, not the value argument. The property must hold an
		// integer code or the cast fails.
		final int feedback = (int) ctx.getProperty(path.fullPath());
		String message = "";
		if (feedback == -1) {
			// feedback on
			message = MessageFormat.format(Messages.getString("FEEDBACKONFORN"), "FEEDBACK ON", 1);
		} else if (feedback == -3) {
			// feedback only
			message = "feedback ONLY\n";
		}else if (feedback == -2) {
			// feedback off
			message = "feedback OFF\n";
		} else if (feedback == 0) {
			// A stored 0 is rewritten to the OFF code, so showing the setting also normalizes it.
			ctx.setFeedback(-2);
			message = "feedback OFF\n";
		} else {
			message = MessageFormat.format(Messages.getString("FEEDBACKONFORN"), "FEEDBACK ON", feedback);
		}
		// always show SQL_ID, even when feedback is off.
		message = MessageFormat.format("{0} SQL_ID {1}\n", message.replace("\n", ""), ctx.getFeedbackSQLID() ? "ON" : "OFF");
		// The line always ends with the SQL_ID state after the branch's own newline is removed,
		// e.g. "feedback OFF SQL_ID OFF\n".
		return message;
	}

	/**
	 * Print out how to recreate the feedback settings.
	 * 
	 * @param settingsContext
	 *            the settings context
	 * @param path
	 *            the setting path
	 * @param value
	 *            the current value
	 * @return the string to write
	 */
	public static String storeFormat(final SettingsContext settingsContext, final SettingPath path, Object value) {
		// The value must be an Integer code as set by handleSetFeedback. A null or any other type
		// fails the cast.
		final int feedback = (int) value;
		final String storeFormat = "set {0} {1}\n";
		if (feedback == -1) {
			// ON is written back as a count of 1, not as the word ON.
			return MessageFormat.format(storeFormat, path, "1");
		}
		else if (feedback == -2) {
			return MessageFormat.format(storeFormat, path, "OFF");
		} else if (feedback == -3) {
			return MessageFormat.format(storeFormat, path, "ONLY");
		} else if (feedback == 0) {
			// 0 is written as OFF, the same as the -2 code.
			return MessageFormat.format(storeFormat, path, "OFF");
		}
		return MessageFormat.format(storeFormat, path, String.valueOf(feedback));
	}
	
	/**
	 * FEEDBACK namespace, used as so:
	 * 
	 * SET FEEDBACK SQL_ID
	 */
	private static enum FeedbackId implements Id {
		FEEDBACK, SQL_ID;
	}

	/**
	 * This is a flag defaulting to false. Setting it changes only the SQL_ID flag on the context,
	 * never the feedback code.
	 */
	private static final Option<Boolean> SQL_ID_O = Factory.option(FeedbackId.SQL_ID).defaultValue(Boolean.FALSE)
			.capability(SetCapability.builder().handler(
                    EventsHandler.of(EventsHandler.EventType.HANDLE_EVENT, (context, value) -> {
                        context.getScriptRunnerContext()
                                .setFeedbackSQLID((boolean) value);
                        return true;
                    })).build())
			.capability(ShowCapability.getDefault()).capability(StoreCapability.getDefault()).flag().build();

	private static final Type FEEDBACK_TYPE = Factory.type(FeedbackId.FEEDBACK).add(SQL_ID_O).build();

	@Override
	public void configure(Settings.Builder builder) {
		// FEEDBACK is registered as its own namespace so that SET FEEDBACK SQL_ID resolves, with
		// this listener given as the help container.
		NameSpace nameSpace = NameSpace.builder(FEEDBACK_TYPE)
				.helpContainerFor(this)
				.build();
		builder.addNameSpace(nameSpace);		
	}

}
