package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import oracle.dbtools.raptor.newscriptrunner.commands.settings.capabilities.Capability;
import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

/**
 * Attribute represents an item with attribute, like father(value), length(size), select(columns).
 *
 * @param <T> {@link Class} of value
 */
public interface Attribute<T> extends NamedItem {

    Id getId();

    Class<T> getDataType();

    Transformer<String, T> getTransformer();

    List<SemanticCompleter> getSemanticCompleters();

    boolean isRequired();

    T getDefaultValue();

    /**
     * This Level applies to Attribute.
     * 
     * @return the Level
     */
    Restricted.Level getRestrictionLevel();

    /**
     * Get all Capabilities.
     *
     * @see Capability
     * @see oracle.dbtools.raptor.newscriptrunner.commands.settings.capabilities
     * @return a {@link Set} of all Capabilities; can be empty but not null
     */
    Set<Capability> getCapabilities();

    /**
     * Determine if this Attribute has a capability of the given class.
     *
     * @param capabilityClass {@link Capability} class
     * @return true if this Attribute has a Capability of the given class
     */
    default boolean hasCapability(Class<? extends Capability> capabilityClass) {
        // Matches instances of the class and of its subclasses. getCapability in AttributeImpl
        // looks up the exact class only.
        return getCapabilities().stream().anyMatch(capabilityClass::isInstance);
    }

    /**
     * Get a Capability of the given class.
     *
     * @param capabilityClass {@link Capability} class
     * @param <C> type of Capability class
     * @return an {@link Optional} Capability; empty when no Capability found
     */
    <C extends Capability> Optional<C> getCapability(Class<C> capabilityClass);

    /**
     * A set transformer takes precedence and is handed the default even when it is null. Without
     * one, the default's own toString is used. The result is null only when there is no
     * transformer and no default.
     */
    default String getDefaultValueAsString() {
        if (getTransformer() != null) {
            return getTransformer().toString(getDefaultValue());
        }

        if (getDefaultValue() != null) {
            return getDefaultValue().toString();
        }

        return null;
    }
}
