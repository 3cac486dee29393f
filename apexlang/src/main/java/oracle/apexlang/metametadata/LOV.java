package oracle.apexlang.metametadata;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class LOV {
    public enum LOVType {
        STATIC,
        EVENTS,
        PLUGINS,
        COMPONENT,
        PLUGIN_ACTION_TEMPLATES,
        PLUGIN_ACTION_POSITIONS
    }

    private LOVType type;
    /**
     * Component type of the components a COMPONENT list refers to.
     */
    private String componentTypeId;
    private List<LOVValue> values;
    /**
     * When true, a reference may be negated with a leading "!".
     */
    private boolean notSupported;
}
