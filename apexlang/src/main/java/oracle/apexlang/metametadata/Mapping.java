/*
 * Holds mapping settings that name, by component type id and property id, where theme, page and
 * uniqueness-scope information lives. Each nested class pairs a component type id with one or more
 * property ids. Lombok generates every getter and setter, and the classes carry no logic.
 */
package oracle.apexlang.metametadata;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Mapping {
    private ThemeMapping theme;
    private PageMapping page;
    /**
     * Keyed by uniqueness scope; each value names the component type of the scope and an array of
     * other component type ids for that scope.
     */
    private Map<ComponentType.UniquenessScope, CheckUniquenessScopes> checkUniquenessScopes;

    @Getter
    @Setter
    public static class ThemeMapping {
        private ComponentTypePropertyId current;
        private ComponentTypePropertyId subscribedFrom;
        private MappingComponentProperty globalTemplateOption;
        private String componentTypeId;
    }

    @Getter
    @Setter
    public static class PageMapping {
        private ComponentTypePropertyId globalPageId;
        private ComponentTypePropertyId pageId;
    }

    @Getter
    @Setter
    public static class ComponentTypePropertyId {
        private String componentTypeId;
        private String propertyId;
    }

    @Getter
    @Setter
    public static class MappingComponentProperty {
        /**
         * All three ids belong to one component type: one names the value property and one names
         * the type property.
         */
        private String componentTypeId;
        private String valuePropertyId;
        private String typePropertyId;
    }

    @Getter
    @Setter
    public static class CheckUniquenessScopes {
        private String scopeComponentTypeId;
        /**
         * No default is set, so this stays null until it is assigned.
         */
        private String[] otherComponentTypeIds;
    }
}
