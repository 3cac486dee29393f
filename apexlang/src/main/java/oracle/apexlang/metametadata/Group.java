/*
 * Group definition from the metametadata JSON, of which only the name is read.
 */
package oracle.apexlang.metametadata;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Group {
    private String name;
}
