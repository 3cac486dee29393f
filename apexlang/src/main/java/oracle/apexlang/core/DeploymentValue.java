/*
 * Holds a deployment override untyped until the target property is known. Only then is it turned
 * into a typed APEXLang value.
 */
package oracle.apexlang.core;

import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

/**
 * A value given at deployment time that replaces a property value of the source.
 */
public class DeploymentValue {
    private final Object rawValue;

    public DeploymentValue(Object rawValue) {
        this.rawValue = rawValue;
    }

    public Object getRawValue() {
        return rawValue;
    }

    /**
     * Converts the raw value to text with toString and passes null through unchanged. Any checking
     * or conversion against the property and its types happens in the factory, which may throw
     * APEXLangException.
     */
    public APEXLangDataType getValue(Property property, PropertyType propertyType,
            ComponentType.ComponentProperty componentProperty) throws APEXLangException {
        return APEXLangDataTypeFactory.createAPEXLangDataTypeForOverride(
                rawValue == null ? null : rawValue.toString(), property, propertyType, componentProperty);
    }
}
