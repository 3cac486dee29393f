/*
 * Jackson binds config.json into these fields by their snake_case names and skips unknown keys,
 * and Lombok generates the getters and setters.
 */
package oracle.apexlang.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

/**
 * The keys of an application's config.json.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class APEXLangManifestObject {
    private String apex_version;
    private String api_version;
    private String app_id;
    private String default_id_offset;
    private String default_owner;
    private String workspace_id;
}
