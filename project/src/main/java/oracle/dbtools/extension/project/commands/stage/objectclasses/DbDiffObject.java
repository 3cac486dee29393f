/*
 * Wraps one git diff entry for a staged SQL source file and works out the object type, name and
 * schema it describes. It takes them first from the snapshot embedded in the file content, then
 * from the folder layout of the path, and for the name from SQL parsing or the file name. Branch
 * content is read for ADD and MODIFY, master content for DELETE and MODIFY. For MODIFY the master
 * pass runs second and replaces the file name, source content and snapshot, but keeps the type,
 * name and schema the branch pass set. SqlRecognizer instances are built for both contents, and
 * objectDiff later compares the two texts up to the snapshot marker to store an alter script.
 */
package oracle.dbtools.extension.project.commands.stage.objectclasses;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import oracle.dbtools.app.SqlRecognizer;
import oracle.dbtools.extension.project.commands.stage.StageHelpers;
import oracle.dbtools.extension.project.commands.stage.transforms.ObjectTypes;
import oracle.dbtools.extension.project.core.exceptions.ChangelogGenerationException;
import oracle.dbtools.extension.project.core.messages.GeneralMessages;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.extension.project.core.utils.ApexTypes;
import oracle.dbtools.extension.project.core.utils.ProjectUtils;
import oracle.dbtools.extension.project.diff.ObjectDiff;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.jgit.diff.DiffEntry;

public class DbDiffObject {
    @Getter
    DiffEntry diffEntry;
    @Setter
    @Getter
    String sourceFileContent;
    String fileName;
    @Getter
    String objectType;
    @Getter
    String objectName;
    @Getter
    String action;
    @Getter
    @Setter
    boolean isSoftObject;
    @Getter
    String schema;
    @Getter
    String masterFileContent;
    @Getter
    @Setter
    String branchFileContent;
    @Getter
    String masterHash;
    @Getter
    @Setter
    String branchHash;
    @Getter
    String masterSxml;
    @Getter
    @Setter
    SqlRecognizer masterSqlRecognizer;
    @Getter
    String branchSxml;
    @Getter
    @Setter
    SqlRecognizer branchSqlRecognizer;
    @Getter
    ChangelogGenerationException exception;
    @Getter
    @Setter
    String rawOutput;
    @Getter
    @Setter
    String cleanedOutput;
    /**
     * Fluent accessors, so the getter and setter are both called hasDelete, one with no argument
     * and one taking a boolean.
     */
    @Getter
    @Setter
    @Accessors(fluent = true)
    boolean hasDelete;
    @Getter
    @Setter
    String logicalPath;
    @Getter
    @Setter
    Path destPath;
    /**
     * Filled only for a deleted MATERIALIZED_VIEW_LOG, from the types that getBaseObjectFromSql
     * reports.
     */
    @Getter
    @Setter
    List<String> mvLogDependentObjects=new ArrayList<String>();
    @Getter
    @Setter
    Boolean skipAlter=false;
    @Getter
    @Setter
    Boolean doScheamSubs=true;
    @Getter
    @Setter
    String errMessage;
    /**
     * Keyed by owner, then by object type, giving a list of names; replaced only for a modified
     * MATERIALIZED_VIEW whose snapshot carries dependent objects.
     */
    @Getter
    @Setter
    Map<String,Map<String, List<String>>> mvDependentObjects=new HashMap<String,Map<String, List<String>>>();

    /**
     * Declares Exception because parsing the dependent-objects JSON can throw, and that is not
     * caught here.
     */
    public DbDiffObject(DiffEntry diffEntry,String branchContent, String masterContent) throws Exception {
        this.diffEntry = diffEntry;
        // Holds the jgit ChangeType name; for RENAME or COPY neither snapshot pass below runs, so
        // everything comes from the path fallbacks.
        action=this.diffEntry.getChangeType().toString();
        this.masterFileContent=masterContent;
        branchFileContent=branchContent;


        // ADD and MODIFY entries carry the new path and the branch content.
        SrcSnapShot snapShot = null;
        if ("ADD".equals(diffEntry.getChangeType().toString())
        		|| "MODIFY".equals(diffEntry.getChangeType().toString()) ) {
        	fileName = Paths.get(diffEntry.getNewPath()).getFileName().toString();
        	// Keeps only the last path element and forces a .sql extension, e.g.
        	// "hr/packages/emp_pkg.pks" becomes "emp_pkg.sql".
        	fileName = FilenameUtils.removeExtension(fileName) + ".sql";

        	// current content is branch content.
        	sourceFileContent=branchFileContent;

            snapShot=SrcSnapShot.loadSnapShot(branchFileContent);
            if (snapShot!=null ) {

                branchSxml=snapShot.getSxml();
        		branchHash = snapShot.getHash();
                // Every field is still null on this first pass, so these guards matter only in the
                // master pass of a MODIFY, where the branch values win.
                if (objectType == null) {
                	objectType = snapShot.getType();
                }
                if (objectName == null)
                	objectName = snapShot.getName();
                if (schema == null)
                	schema = snapShot.getSchemaName();
            }
        }
        // DELETE and MODIFY entries carry the old path and the master content.
        if ("DELETE".equals(diffEntry.getChangeType().toString())
        		|| "MODIFY".equals(diffEntry.getChangeType().toString()) ) {
        	fileName = Paths.get(diffEntry.getOldPath()).getFileName().toString();
        	fileName = FilenameUtils.removeExtension(fileName) + ".sql";

        	// current content is null.
        	sourceFileContent=null;

            // For MODIFY this reassigns snapShot, so the materialized view check below reads the
            // master snapshot's dependent objects.
            snapShot=SrcSnapShot.loadSnapShot(masterFileContent);
            if (snapShot!=null) {
                masterSxml=snapShot.getSxml();
        		masterHash = snapShot.getHash();
                if (objectType == null) {
                	objectType = snapShot.getType();
                }
                if (objectName == null)
                	objectName = snapShot.getName();
                if (schema == null)
                	schema = snapShot.getSchemaName();
            }

        }

        //添加MV依赖对象处理
        if ("MODIFY".equals(diffEntry.getChangeType().toString())&&("MATERIALIZED_VIEW".equals(objectType)&&snapShot!=null&&null!=snapShot.getDependentObjects())) {
            if (null!=snapShot.getDependentObjects()){
                this.mvDependentObjects=parseDependentObjectsJson(snapShot.getDependentObjects().toString());
            }
        }


        if ("DELETE".equals(diffEntry.getChangeType().toString()) && "MATERIALIZED_VIEW_LOG".equals(objectType)) {
            mvLogDependentObjects.addAll(getBaseObjectFromSql());
        }

        // can not get sql name, just get it from path.
        if (fileName == null) {
        	fileName = Paths.get(diffEntry.getNewPath()).getFileName().toString();
        	fileName = FilenameUtils.removeExtension(fileName) + ".sql";
        }

        // Path fallbacks assume the layout schema/typeFolder/file. For example,
        // "hr/tables/emp.sql" gives type from "TABLES" and schema "HR". A DELETE has only its old path.
        String path = "DELETE".equals(action) ? diffEntry.getOldPath() : diffEntry.getNewPath();
        if (objectType == null) {
            // Needs the path to have a parent folder; the folder name is upper-cased before
            // ObjectTypes maps it to a singular type.
            objectType = ObjectTypes.singular(Paths.get(path).getParent().getFileName().toString().toUpperCase());
        }
        // Uses whatever type was settled on above, whether it came from the snapshot or from the
        // folder.
        isSoftObject=StageHelpers.SoftObjects.contains(objectType);

        // Needs a path at least two folders deep, since the schema is the grandparent folder.
        if (schema == null)
        	schema = Paths.get(path).getParent().getParent().getFileName().toString().toUpperCase();

        // The comparison ignores case, and a recognizer is built only for non-null, non-empty
        // content, so a DELETE usually gets no branch recognizer.
        if (getObjectType() != null && !getObjectType().equalsIgnoreCase("mle_module") && !getObjectType().equalsIgnoreCase("APEX_APPLICATIONS") ) {
            if (masterContent != null && !masterContent.isEmpty()) {
                masterSqlRecognizer = new SqlRecognizer(masterContent);
            }

            if (branchContent != null && !branchContent.isEmpty()) {
                branchSqlRecognizer = new SqlRecognizer(branchContent);
            }
        }

        // A recognizer that finds no name leaves the file name as the object name.
        try {
            // Preference order is snapshot name, first name from the branch SQL, first name from
            // the master SQL, then the file name; get(0) on an empty list throws and lands in the
            // catch.
            if (objectName != null) {
                // Do nothing
            } else if (branchSqlRecognizer != null) {
                objectName = branchSqlRecognizer.getObjectNames().get(0);
            } else if (masterSqlRecognizer != null) {
                objectName = masterSqlRecognizer.getObjectNames().get(0);
            } else {
                objectName = fileName;
            }
        }catch(Exception exe){
            objectName = fileName;
        }

    }




    /**
     * Reads a JSON object of owners to objects of types to comma-separated names, e.g.
     * {"HR":{"TABLE":"EMP, ,DEPT"}} gives HR -> TABLE -> [EMP, DEPT], with blanks trimmed and
     * dropped. A non-text value yields an empty text and so an empty list.
     */
    private static Map<String, Map<String, List<String>>> parseDependentObjectsJson(String jsonString) throws Exception {
        ObjectMapper mapper = new ObjectMapper();

        JsonNode root = mapper.readTree(jsonString);

        Map<String, Map<String, List<String>>> result = new HashMap<>();

        root.fields().forEachRemaining(ownerEntry -> {
            String owner = ownerEntry.getKey();
            JsonNode typesNode = ownerEntry.getValue();

            Map<String, List<String>> typeMap = new HashMap<>();

            typesNode.fields().forEachRemaining(typeEntry -> {
                String type = typeEntry.getKey();
                String value = typeEntry.getValue().asText();

                List<String> values = new ArrayList<>();
                if (value != null && !value.isEmpty()) {
                    for (String v : value.split(",")) {
                        v = v.trim();
                        if (!v.isEmpty()) {
                            values.add(v);
                        }
                    }
                }

                typeMap.put(type, values);
            });

            result.put(owner, typeMap);
        });

        return result;
    }

    /**
     * Returns a new empty list when there is no master recognizer; otherwise it returns the
     * recognizer's list as is.
     */
    public List<String> getBaseObjectFromSql(){
        if (masterSqlRecognizer==null) {
            return new ArrayList<>();
        }

        return masterSqlRecognizer.getReferencedTypes();
    }



    /**
     * Returns the derived name, always ending in .sql.
     */
    public String getDestFileName(){
        return fileName;
    }

    /**
     * Both contents must be non-null and contain the "-- sqlcl_snapshot" marker; otherwise the
     * exception is logged at debug level, "" is returned and raw output is left unchanged.
     */
    public String objectDiff() {
        String ret = "";

        try {
            ret = ObjectDiff.instantiate(getMasterFileContent().substring(0,getMasterFileContent().
                    indexOf("-- sqlcl_snapshot")).trim(),
                    getBranchFileContent().substring(0,getBranchFileContent().
                            indexOf("-- sqlcl_snapshot")).trim()).alters();

            // Only the stored raw output gets schema substitution; the returned value is the
            // unsubstituted alter text.
            String resultRet=ret;

            // Substitution is skipped for APEX types and ORDS_SCHEMA even when the setting is on.
            if (ProjectSettings.getSettingAsBoolean("stage.substituteSchemas") &&
                    !ApexTypes.contains(objectType.toUpperCase()) && !objectType.equalsIgnoreCase("ORDS_SCHEMA") ) {
                resultRet = ProjectUtils.getSubstitutedSchema(resultRet);
            }

            this.setRawOutput(resultRet);

        }catch(Exception e){
            GeneralMessages.debugException(e);
        }

        return ret;


    }
    
    
    


}
