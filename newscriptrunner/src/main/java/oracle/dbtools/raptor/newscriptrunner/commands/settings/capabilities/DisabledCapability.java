package oracle.dbtools.raptor.newscriptrunner.commands.settings.capabilities;

/**
 * Marks an {@link Option} does not support a particular set of fine-grained capabilities.
 */
public final class DisabledCapability implements Capability {
    private DisabledCapability() {}

    /**
     * A stateless marker. Each call returns a new instance, so compare by type, not by identity.
     */
    public static DisabledCapability create() {
        return new DisabledCapability();
    }
}
