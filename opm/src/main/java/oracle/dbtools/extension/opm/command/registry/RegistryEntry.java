/*
 * Holds one entry of the registry index as Jackson builds it through the annotated constructor.
 * Id, name and bundle are required keys in the JSON, while description and tags may be left out.
 * All fields are final and are read only through the getters.
 */
package oracle.dbtools.extension.opm.command.registry;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One artifact of the registry index: its id, name, description, tags and the name of its bundle
 * under /registry/bundles/.
 */
public class RegistryEntry {

	private final String id;
	private final String name;
	private final String description;
	private final List<String> tags;
	private final String bundle;

	@JsonCreator
	public RegistryEntry(@JsonProperty(value = "id", required = true) String id,
			@JsonProperty(value = "name", required = true) String name,
			@JsonProperty("description") String description, @JsonProperty("tags") List<String> tags,
			@JsonProperty(value = "bundle", required = true) String bundle) {
		this.id = id;
		this.name = name;
		// A missing or null description is stored as the empty string, so getDescription never
		// returns null. Tags get no such default and stay null when absent.
		this.description = description == null ? "" : description;
		this.tags = tags;
		this.bundle = bundle;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public List<String> getTags() {
		return tags;
	}

	public String getBundle() {
		return bundle;
	}
}
