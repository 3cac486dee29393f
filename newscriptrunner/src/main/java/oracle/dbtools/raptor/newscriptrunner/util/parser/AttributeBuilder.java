package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import oracle.dbtools.raptor.newscriptrunner.commands.settings.capabilities.Capability;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.capabilities.DisabledCapability;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.capabilities.SetCapability;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.capabilities.ShowCapability;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.capabilities.StoreCapability;
import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.basic.ChainedTransformer;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.basic.PrimitiveTransformers;

/**
 * This builder will create an {@link Attribute} object.
 *
 * @param <B> the {@link Attribute} builder to be created
 */
public abstract class AttributeBuilder<B extends AttributeBuilder<B>> {

    /**
     * When this stays null, the built attribute uses String.
     */
    private Class<?> type;
    private boolean required;
    /**
     * When this stays null, the attribute gets PrimitiveTransformers.get for its data type at
     * build time.
     */
    private Transformer<String, ?> transformer;
    private final List<SemanticCompleter> completers = new LinkedList<>();
    private Object defaultValue;
    /**
     * Keyed by each capability's runtime class, so a second capability of the same class replaces
     * the first. If the map is still empty at build time, the set, show and store defaults are
     * used.
     */
    private final Map<Class<? extends Capability>, Capability> capabilities = new LinkedHashMap<>();
    private Restricted.Level restrictionLevel;

    /**
     * Specify the {@link Attribute} to have the specified {@link Class}.
     *
     * @param type {@link Class} of the {@link Attribute}
     * @return this builder
     */
    public B dataType(final Class<?> type) {
        this.type = type;
        // Unchecked cast. It holds only if each subclass declares itself as B.
        return (B) this;
    }

    /**
     * Specifies strings be transformed by any of the specified transformers beginning from the first
     * and continuing to the last.
     *
     * @param transformer {@link Transformer}s to be used
     * @return this builder
     */
    public B transformer(final Transformer<String, ?>... transformer) {
        // A single transformer is used as given. Any other count, including none, is wrapped in a
        // ChainedTransformer. A null array fails here.
        if (transformer.length == 1) {
            this.transformer = transformer[0];
        } else {
            this.transformer = new ChainedTransformer<>(transformer);
        }

        return (B) this;
    }

    /**
     * Specifies strings to be completed by any of the specified completers.
     *
     * @param completer {@link SemanticCompleter}s to be used
     * @return this builder
     */
    public B completer(final SemanticCompleter... completer) {
        // Completers accumulate across calls. A null element is accepted here but makes
        // List.copyOf fail when the attribute is built.
        for (final SemanticCompleter semanticCompleter : completer) {
            completers.add(semanticCompleter);
        }
        return (B) this;
    }

    /**
     * Specify that the {@link Attribute} is required.
     * 
     * @return this builder
     * @see Attribute#isRequired()
     */
    public B required() {
        this.required = true;
        return (B) this;
    }

    /**
     * Specify the default value of the Attribute.
     *
     * @param defaultValue default value
     * @return this builder
     */
    public B defaultValue(final Object defaultValue) {
        this.defaultValue = defaultValue;
        return (B) this;
    }

    /**
     * Specify Capabilities by adding them to the builder.
     *
     * @see Capability
     * @see oracle.dbtools.raptor.newscriptrunner.commands.settings.capabilities
     * @param capabilities one or more Capabilities
     * @return this builder
     */
    public B capability(final Capability... capabilities) {
        Objects.requireNonNull(capabilities, "capability can not be null");

        for (final Capability capability : capabilities) {
            // A null element fails on getClass. Subclass instances get their own key, so they do
            // not replace a capability of the parent class.
            this.capabilities.put(capability.getClass(), capability);
        }
        return (B) this;
    }

    /**
     * Specifies the Level of restriction for the Attribute.
     * 
     * @param level {@link Restricted.Level}
     * @return this builder
     */
    public B restrictionLevel(final Restricted.Level level) {
        this.restrictionLevel = level;
        return (B) this;
    }

    protected AttributeBuilder() {}

    /**
     * Validate the Attribute.
     *
     * @param attribute {@link AttributeImpl}
     * @throws IllegalArgumentException if the {@code defaultValue} of the attribute is not assignable to
     *     the {@link Class} of the attribute
     */
    protected void validate(final AttributeImpl<?> attribute) {
        // The default's runtime class is checked, and it is always a reference type. A primitive
        // class such as int.class would therefore reject any non-null default.
        if (attribute.defaultValue != null && !attribute.type.isAssignableFrom(attribute.defaultValue.getClass())) {
            throw new IllegalArgumentException("type of defaultValue is inconsistent with the type of attribute "
                    + "with name " + attribute.getName());
        }
    }

    /**
     * An implementation of {@link Attribute} to be built by a {@link AttributeBuilder}.
     *
     * @param <T> the data type of the attribute, like the type of father is String, so for them both it's
     *     String here
     */
    protected static abstract class AttributeImpl<T> implements Attribute<T> {

        private final Class<T> type;
        private final boolean required;
        private final Transformer<String, T> transformer;
        private final List<SemanticCompleter> completers;
        private final T defaultValue;
        private final Map<Class<? extends Capability>, Capability> capabilities;
        private final Restricted.Level restrictionLevel;

        @SuppressWarnings("unchecked")
        protected AttributeImpl(final AttributeBuilder<?> builder) {
            this.type = builder.type != null ? (Class<T>) builder.type : (Class<T>) String.class;
            this.required = builder.required;
            if (builder.transformer == null) {
                this.transformer = PrimitiveTransformers.get(this.type);
            } else {
                // Unchecked cast. A transformer that produces a different type is not detected
                // here.
                this.transformer = (Transformer<String, T>) builder.transformer;
            }
            // Snapshot: builder calls after this do not reach this attribute.
            this.completers = List.copyOf(builder.completers);

            // Unchecked cast. A mismatched default is caught only when a subclass calls validate.
            this.defaultValue = (T) builder.defaultValue;
            // The defaults go into a copy, so the builder itself keeps only what was given.
            final Map<Class<? extends Capability>, Capability> capabilities = new LinkedHashMap<>(builder.capabilities);
            if (capabilities.isEmpty()) {
                capabilities.put(SetCapability.class, SetCapability.getDefault());
                capabilities.put(ShowCapability.class, ShowCapability.getDefault());
                capabilities.put(StoreCapability.class, StoreCapability.getDefault());
            }
            // Runs before the copy, so a rejected combination never produces an attribute.
            validateCapabilities(capabilities);
            this.capabilities = Map.copyOf(capabilities);
            this.restrictionLevel = builder.restrictionLevel == null ? Restricted.Level.NONE : builder.restrictionLevel;
        }

        /**
         * Ensures a {@link DisabledCapability} is not combined with other Capabilities.
         *
         * @param capabilities the builder capabilities
         */
        private void validateCapabilities(final Map<Class<? extends Capability>, Capability> capabilities) {
            // Exact-class lookup. A subclass of DisabledCapability sits under its own key and is
            // not detected here.
            if (capabilities.get(DisabledCapability.class) != null && capabilities.size() > 1) {
                throw new IllegalStateException(String.format(
                        "%s capability should be specified alone, and %s has other capabilities with it",
                        DisabledCapability.class.getSimpleName(), getName()));
            }

        }

        /*
         * (non-Javadoc)
         * @see oracle.dbtools.raptor.newscriptrunner.util.parser.Attribute#getDataType()
         */
        @Override
        public Class<T> getDataType() {
            return type;
        }

        /*
         * (non-Javadoc)
         * @see oracle.dbtools.raptor.newscriptrunner.util.parser.Attribute#getTransformer()
         */
        @Override
        public Transformer<String, T> getTransformer() {
            return this.transformer;
        }

        /*
         * (non-Javadoc)
         * @see oracle.dbtools.raptor.newscriptrunner.util.parser.Attribute#getSemanticCompleters()
         */
        @Override
        public List<SemanticCompleter> getSemanticCompleters() {
            return completers;
        }

        /*
         * (non-Javadoc)
         * @see oracle.dbtools.raptor.newscriptrunner.util.parser.Attribute#getRestrictionLevel()
         */
        @Override
        public Restricted.Level getRestrictionLevel() {
            return restrictionLevel;
        }

        /* (non-Javadoc)
         * @see oracle.dbtools.raptor.newscriptrunner.util.parser.Attribute#getCapabilities()
         */
        @Override
        public Set<Capability> getCapabilities() {
            // A new copy on every call, with no defined order.
            return Set.copyOf(capabilities.values());
        }

        /* (non-Javadoc)
         * @see oracle.dbtools.raptor.newscriptrunner.util.parser.Attribute#getCapability(java.lang.Class)
         */
        @Override
        public Optional<Capability> getCapability(Class capabilityClass) {
            // Exact-class lookup: asking for a parent class of a stored capability returns empty,
            // unlike hasCapability.
            return Optional.ofNullable(capabilities.get(capabilityClass));
        }

        /*
         * (non-Javadoc)
         * @see oracle.dbtools.raptor.newscriptrunner.util.parser.Attribute#isRequired()
         */
        @Override
        public boolean isRequired() {
            return required;
        }

        /*
         * (non-Javadoc)
         * @see oracle.dbtools.raptor.newscriptrunner.util.parser.Attribute#getDefaultValue()
         */
        @Override
        public T getDefaultValue() {
            return defaultValue;
        }

    }
}
