package oracle.apexlang.metametadata;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * One entry of a list of values: name is what the source writes, r what the import API receives,
 * d the display text by language.
 */
@Getter
@Setter
public class LOVValue {
    private String name;
    private String r;
    private Map<String, String> d;
    private Map<String, String> helpText;
    private boolean deprecated;
    private boolean internal;
}
