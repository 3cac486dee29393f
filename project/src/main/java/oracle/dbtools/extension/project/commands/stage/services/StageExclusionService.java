/*
 * Turns the stage.excludeObjects setting into the exclusion collections held by StageHelpers and
 * answers whether a given object should be skipped. loadExcludes must run before the checks; it
 * clears all four collections first, so a reload replaces rather than adds. Accepted entry forms
 * are SCHEMA, SCHEMA.OBJECT, SCHEMA.ORDS and SCHEMA.APEX.APPID, stored upper-cased. Any other form
 * raises ProjectSettingsException.
 */
package oracle.dbtools.extension.project.commands.stage.services;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import oracle.dbtools.extension.project.commands.stage.StageHelpers;
import oracle.dbtools.extension.project.commands.stage.StageMessages;
import oracle.dbtools.extension.project.commands.stage.context.StagePaths;
import oracle.dbtools.extension.project.core.exceptions.ProjectSettingsException;
import oracle.dbtools.extension.project.core.messages.GeneralMessages;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.extension.project.core.utils.ProjectUtils;

public class StageExclusionService {
	
	/**
	 * A missing setting leaves every collection empty; a bad entry throws partway through, leaving
	 * the entries before it loaded.
	 */
	public void loadExcludes() throws ProjectSettingsException {
		StageHelpers.getExcludedSchemas().clear();
        StageHelpers.getExcludedObjects().clear();
        StageHelpers.getExcludedApexs().clear();
        StageHelpers.getExcludedOrds().clear();

        List<String> excludes = ProjectSettings.getSettingAsList("stage.excludeObjects");
        if (excludes == null) {
            return;
        }

        for (String exclude : excludes) {
            processExclude(exclude);
        }
	}

	/**
	 * Checks run in a fixed order. APEX types with a schema consult only the app list, ORDS
	 * consults only the ORDS list, then come the whole-schema list, the "ALL" object list and the
	 * schema's own object list. E.g. the entry "HR.EMP" makes ("table", "emp", "hr") excluded.
	 */
	public boolean excludeObject(String type, String name, String schema) {
		if (type==null){
			return false;
		}
		
        String normalizedType = type.toUpperCase(Locale.ROOT);

        // APEX Check
        if ((normalizedType.equals("APEX") || normalizedType.equals("APEX_APPLICATIONS")) && schema != null) {
            List<String> apexExcludes = StageHelpers.getExcludedApexs().get(schema.toUpperCase(Locale.ROOT));
            return apexExcludes != null && ProjectUtils.ignoreCaseContains(apexExcludes, name);
        }

        // ORDS Check
        if (normalizedType.equals("ORDS")) {
            return ProjectUtils.ignoreCaseContains(StageHelpers.getExcludedOrds(), schema);
        }

        // Schema Check
        if (schema != null && ProjectUtils.ignoreCaseContains(StageHelpers.getExcludedSchemas(), schema)) {
            return true;
        }

        // Generic Object Check (ALL and Schema-specific)
        List<String> allObjects = StageHelpers.getExcludedObjects().get("ALL");
        if (allObjects != null && ProjectUtils.ignoreCaseContains(allObjects, name)) {
            return true;
        }

        if (schema == null) return false;
        List<String> objectExcludes = StageHelpers.getExcludedObjects().get(schema.toUpperCase(Locale.ROOT));
        return objectExcludes != null && ProjectUtils.ignoreCaseContains(objectExcludes, name);
	}


	/**
	 * Splitting on dots gives the part count that picks the case: "HR" is a schema, "HR.EMP" an
	 * object, "HR.APEX.100" an app. Since split drops trailing empty parts, "HR." yields one part
	 * and is rejected.
	 */
	private void processExclude(String exclude) throws ProjectSettingsException {
        // Case 1: Just Schema
        if (!exclude.contains(".")) {
            StageHelpers.getExcludedSchemas().add(exclude.toUpperCase(Locale.ROOT));
            return;
        }

        String[] parts = exclude.split("\\.");

        // Case 2: Schema.Object or Schema.ORDS
        if (parts.length == 2) {
            handleObjectExclude(parts[0], parts[1]);
        } 
        // Case 3: Schema.APEX.AppId
        else if (parts.length == 3) {
            handleApexExclude(parts[0], parts[1], parts[2]);
        } 
        else {
            throw new ProjectSettingsException(StageMessages.format("BAD_EXCLUDE_OBJECTS", exclude));
        }
    }

	 /**
	  * The ORDS keyword matches in any case; every other name becomes an object exclusion under
	  * its upper-cased schema.
	  */
	 private void handleObjectExclude(String schema, String objectName) {
	        if (objectName.equalsIgnoreCase("ORDS")) {
	            StageHelpers.getExcludedOrds().add(schema.toUpperCase(Locale.ROOT));
	        } else {
	            StageHelpers.getExcludedObjects()
	                    .computeIfAbsent(schema.toUpperCase(Locale.ROOT), k -> new ArrayList<>())
	                    .add(objectName.toUpperCase(Locale.ROOT));
	        }
	    }

	    /**
	     * The middle part must be APEX in any case, so "HR.ORDS.X" is rejected with the rebuilt
	     * entry in the message.
	     */
	    private void handleApexExclude(String schema, String objectLevel, String appId) throws ProjectSettingsException {
	        if (objectLevel.equalsIgnoreCase("APEX")) {
	            StageHelpers.getExcludedApexs()
	                    .computeIfAbsent(schema.toUpperCase(Locale.ROOT), k -> new ArrayList<>())
	                    .add(appId.toUpperCase(Locale.ROOT));
	        } else {
	            throw new ProjectSettingsException(StageMessages.format("BAD_EXCLUDE_OBJECTS", String.join(".", schema, objectLevel, appId)));
	        }
	    }
	    
	    /**
	     * A null name is never excluded. Any exception from the check or from relativizing dest
	     * against the project root is logged at debug level and treated as not excluded. The
	     * message shows dest relative to that root.
	     */
	    public boolean shouldExclude(String oName, String type, String schema, Path dest,StagePaths paths)
	    {
	    	try {
	    		if (oName!=null && excludeObject(type, oName,schema)) {
            		GeneralMessages.excludeFileMsg(paths.getRoot().relativize(dest).toString());
            		return true;
            	}
	    	}
	    	catch(Exception ex)
	    	{
	    		GeneralMessages.debugException(ex);
	    	}
	    	return false;
	    }
}
