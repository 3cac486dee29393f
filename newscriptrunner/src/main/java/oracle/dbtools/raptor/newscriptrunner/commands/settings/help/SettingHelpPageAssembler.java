package oracle.dbtools.raptor.newscriptrunner.commands.settings.help;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.NameSpace;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.SettingPath;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.Settings;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.capabilities.SetCapability;
import oracle.dbtools.raptor.newscriptrunner.util.help.AbstractPageAssembler;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpStrings;
import oracle.dbtools.raptor.newscriptrunner.util.help.PageAssembler;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;

/**
 * A help page assembler for settings. Creates a page for each individual setting under a particular type and namespace. 
 *
 */
public final class SettingHelpPageAssembler implements Iterable<PageAssembler> {
	/* The root of the type. */
	private final Type rootType;
	/* A list of the pages that will be created. */
	private final List<PageAssembler> pages;

	/**
	 * Constructor
	 * 
	 * @param type
	 *            the root type
	 * @param context
	 *            the scriptRunnerContext (to get the settings service)
	 */
	public SettingHelpPageAssembler(Type type, ScriptRunnerContext context) {
		this.rootType = type;
		pages = new LinkedList<>();
		// All pages are built here from the namespaces registered at this moment. Namespaces added
		// later get no pages from this instance.
		Settings settingsService = context.getService(Settings.class);
		for (NameSpace nameSpace : settingsService.getNameSpaces()) {
			// Check that there is a setting with the same name
			// as the namespace and if not show the normal namespacehelppage
			Optional<Option<?>> settingWithSameNameSpaceName = settingsService.getSetting(SettingPath.of(nameSpace.getName()));
			// A namespace gets a summary page only when no setting is reachable by the namespace's
			// bare name. Otherwise the name is left to that setting's page.
			if (settingWithSameNameSpaceName.isEmpty()) {
			    pages.add(new NameSpaceHelpPage(rootType, nameSpace, context));
			}
			// Every setting gets its own page whether or not the summary page was added. In
			// iteration order a namespace's summary page comes first, then its settings.
			for (Option<?> setting : nameSpace.getSettings().values()) {
				pages.add(new SettingHelpPage(rootType, nameSpace, setting, context));
			}
		}
	}

	@Override
	public Iterator<PageAssembler> iterator() {
		return getPages().iterator();
	}

	private List<PageAssembler> getPages() {
		return pages;
	}

	/**
	 * The help page for a namespace
	 */
	private static final class NameSpaceHelpPage extends AbstractPageAssembler {
		/** The new line string */
		private static final String NEW_LINE = "\n";

		/** The tab string */
		private static final String TAB = "\t";

		/** The root node. */
		private final Type rootType;
		
		/** The NameSpace */
		private final NameSpace nameSpace;
		
		/** The context */
		private final ScriptRunnerContext context;

		public NameSpaceHelpPage(Type rootType, NameSpace nameSpace, ScriptRunnerContext context) {
			this.rootType = rootType;
			this.nameSpace = nameSpace;
			this.context = context;
		}

		@Override
		protected String getRawPage(boolean alphaSort, Locale locale, HelpStrings helpStrings,
				List<String> moreHelpTopics) {

			final StringBuilder buffer = new StringBuilder();

			buffer.append(NEW_LINE);	           
			// This writes one entry per setting, with its namespace-qualified path between $
			// marks. Continuation lines of a description get a tab so they stay indented, and a
			// missing description leaves an empty entry.
			for (Option<?> setting : nameSpace.getSettings().values()) {
				
				// Settings share the same page so need to add the namespace to the setting path.
				buffer.append(TAB).append('$').append(SettingPath.of(nameSpace.getName(),setting.getName())).append('$').append(":").append(TAB)
				.append(nameSpace.getSettingDescription(setting.getName(), context.getEnvironment()).orElse("").replace(NEW_LINE, NEW_LINE + TAB))
				.append(NEW_LINE).append(NEW_LINE);
			}
			return buffer.toString();
		}

		@Override
		public String getPagePath() {
			// The path is the root type name directly followed by the uppercased namespace name,
			// with no separator.
			return rootType.getName()+nameSpace.getName().toUpperCase();
		}
	}

	/**
	 * The help page for a setting
	 */
	private static final class SettingHelpPage extends AbstractPageAssembler {
		/** The new line string */
		private static final String NEW_LINE = "\n";

		private static final String DOUBLE_NEW_LINE = "\n\n";
		/** The tab string */
		private static final String TAB = "\t";

		/** The root node. */
		private final Type rootType;
		
		/** The Option */
		private final Option<?> setting;
		
		private final NameSpace nameSpace;
		
		private final ScriptRunnerContext context;

		public SettingHelpPage(Type rootType, NameSpace nameSpace, Option<?> setting, ScriptRunnerContext context) {
			this.rootType = rootType;
			this.nameSpace = nameSpace;
			this.setting = setting;
			this.context = context;
		}

		@Override
		protected String getRawPage(boolean alphaSort, Locale locale, HelpStrings helpStrings,
				List<String> moreHelpTopics) {

			final StringBuilder buffer = new StringBuilder();
			
			// The heading is the root type name, a space, then the full setting path in upper
			// case.
			buffer.append(rootType.getName()).append(" ").append(SettingPath.of(nameSpace.getName(), setting.getName()).fullPath().toUpperCase());

			buffer.append(DOUBLE_NEW_LINE);

			buffer.append(TAB);
			buffer.append(nameSpace.getSettingDescription(setting.getName(), context.getEnvironment()).orElse("").replace(NEW_LINE, NEW_LINE + TAB));
			// add a bit more space for formatting
			buffer.append(NEW_LINE);
			// The default value is listed only for settings that have a SET capability.
			if( setting.getCapability(SetCapability.class).isPresent()) {
				buffer.append(NEW_LINE);
				buffer.append(TAB).append("Default Value:").append(TAB);
				buffer.append(setting.getDefaultValueAsString());
				buffer.append(NEW_LINE);
			}
			return buffer.toString();
		}
		
		@Override
		public String getPagePath() {
			// The uppercased root type name and the uppercased full path are joined without a
			// separator.
			return rootType.getName().toUpperCase() + SettingPath.of(nameSpace.getName(), setting.getName()).fullPath().toUpperCase();
		}
	}
}
