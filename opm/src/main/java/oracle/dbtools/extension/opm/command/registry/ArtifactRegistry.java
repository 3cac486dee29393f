/*
 * Keeps an unmodifiable snapshot of the entries from RegistryLoader and answers list, search and
 * id lookups over it. It also resolves an entry's bundle name to a classpath URL under the bundles
 * folder. List and search results are new lists sorted by id.
 */
package oracle.dbtools.extension.opm.command.registry;

import java.net.URL;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Registry of all the artifacts known for OPM.
 */
public class ArtifactRegistry {

	private static final String BUNDLES_PATH = "/registry/bundles/";

	private final List<RegistryEntry> entries;

	public ArtifactRegistry(List<RegistryEntry> entries) {
		// List.copyOf rejects null elements and cuts the link to the caller's list.
		this.entries = List.copyOf(entries);
	}

	/**
	 * Loads the artifact registry.
	 * 
	 * @return non-null ArtifactRegistry
	 */
	public static ArtifactRegistry load() {
		List<RegistryEntry> entries = new RegistryLoader().load();
		return new ArtifactRegistry(entries);
	}

	/**
	 * Returns a copy of the registry sorted by id.
	 * 
	 * @return all Artifacts
	 */
	public List<RegistryEntry> list() {
		return entries.stream().sorted(Comparator.comparing(RegistryEntry::getId)).collect(Collectors.toList());
	}

	public List<RegistryEntry> search(String query) {
		if (query == null || query.isBlank()) {
			return list();
		}

		// Matching ignores case and surrounding blanks, so " SQL " becomes "sql" and matches an id
		// such as "my-sql-tools".
		String q = query.strip().toLowerCase();

		return entries.stream().filter(e -> matches(e, q)).sorted(Comparator.comparing(RegistryEntry::getId))
				.collect(Collectors.toList());
	}

	private boolean matches(RegistryEntry entry, String query) {

		if (entry.getId().toLowerCase().contains(query)) {
			return true;
		}
		if (entry.getName().toLowerCase().contains(query)) {
			return true;
		}
		if (entry.getDescription().toLowerCase().contains(query)) {
			return true;
		}
		// Tags may be null, but id, name and description are dereferenced without a check.
		if (entry.getTags() != null) {
			for (String tag : entry.getTags()) {
				if (tag.toLowerCase().contains(query)) {
					return true;
				}
			}
		}
		return false;
	}

	public RegistryEntry findById(String id) {
		// The match is exact and case-sensitive, so a null id matches nothing and yields null.
		return entries.stream().filter(e -> e.getId().equals(id)).findAny().orElse(null);
	}

	/** Returns a classpath URL for the entry's bundle. */
	public URL getBundleUrl(RegistryEntry entry) {
		return getClass().getResource(BUNDLES_PATH + entry.getBundle());
	}

}
