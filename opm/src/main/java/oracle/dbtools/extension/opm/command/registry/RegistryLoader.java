package oracle.dbtools.extension.opm.command.registry;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.dbtools.extension.opm.command.OPMMessages;

/**
 * Reads the registry index, a JSON array of entries, from the class path.
 */
public class RegistryLoader {

	private static final String INDEX_PATH = "/registry/index.json";

	/**
	 * @return the entries of the index
	 * @throws IllegalStateException with an OPM_REGISTRY_* message when the index is missing, invalid
	 *                               or unreadable
	 */
	public List<RegistryEntry> load() {
		try (InputStream in = RegistryLoader.class.getResourceAsStream(INDEX_PATH)) {
			if (in == null) {
				throw new IllegalStateException(OPMMessages.format(OPMMessages.OPM_REGISTRY_NOT_FOUND, INDEX_PATH));
			}
			RegistryEntry[] entries = new ObjectMapper().readValue(in, RegistryEntry[].class);
			if (entries == null || Arrays.asList(entries).contains(null)) {
				throw new IllegalStateException(
						OPMMessages.format(OPMMessages.OPM_REGISTRY_INVALID, INDEX_PATH, "null entry"));
			}
			return List.of(entries);
		} catch (JsonProcessingException e) {
			throw new IllegalStateException(
					OPMMessages.format(OPMMessages.OPM_REGISTRY_INVALID, INDEX_PATH, e.getOriginalMessage()), e);
		} catch (IOException e) {
			throw new IllegalStateException(
					OPMMessages.format(OPMMessages.OPM_REGISTRY_FAILED_TO_LOAD, INDEX_PATH, e.getMessage()), e);
		}
	}
}
