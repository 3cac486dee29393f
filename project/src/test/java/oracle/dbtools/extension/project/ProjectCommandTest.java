/*
 * Drives project commands through the shell as a user would type them, then checks the printed
 * output and the files left in the project folder. Each test gets a fresh temporary folder from
 * ProjectShell. The export test first connects as HR and creates its objects there.
 */
package oracle.dbtools.extension.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

import oracle.dbtools.extension.project.commands.stage.StageHelpers;
import oracle.dbtools.extension.project.commands.stage.objectclasses.SrcSnapShot;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/** The jobs of project init, config, export and gen-artifact, through the shell. */
class ProjectCommandTest extends ProjectShell {

    /**
     * Four objects, so an export of HR should report "Exported 4 objects" and write one file for
     * each.
     */
    private static final String[] HR = { "create table dept (id number(10) primary key, name varchar2(30));",
            "create table emp (id number(10) primary key, name varchar2(30), dept_id number(10) references dept(id));",
            "create view emp_v as select id, name from emp;", "create sequence emp_seq;" };

    @Test
    void initThenConfigSetIsReadBack() throws Exception {
        Files.createDirectories(project());
        String out = run("cd " + project(), "project init -name demo -schemas hr -verbose -log -log-path init.log",
                "project config set -name stage.generatedFormat -value sql", "project config");
        assertTrue(out.contains("stage.generatedFormat: sql"), out);
        assertTrue(Files.isDirectory(project().resolve("src/database")));
        assertTrue(read("init.log").contains("Created project.json, src/database and dist"));
        // The settings are read through the current context, so the shell's context is made
        // current before ProjectSettings is asked.
        ScriptRunnerContext.setCurrentContext(ctx);
        assertEquals("sql", ProjectSettings.getSettingAsString("stage.generatedFormat"));
        assertEquals(List.of("hr"), ProjectSettings.getSettingAsList("schemas"));
    }

    @Test
    void exportWritesEachObjectWithItsSnapshot() throws Exception {
        connectHr(HR);
        String out = run("project init -name demo -schemas hr", "project export -schemas hr");
        assertTrue(out.contains("Exported 4 objects"), out);
        String emp = read("src/database/hr/tables/emp.sql");
        SrcSnapShot snap = SrcSnapShot.loadSnapShot(emp);
        assertTrue(emp.startsWith("CREATE TABLE \"HR\".\"EMP\""), emp);
        // The hash recorded in the file's snapshot must equal a hash computed afresh over the
        // file's text.
        assertEquals(StageHelpers.getSha1fromString(emp), snap.getHash());
        assertEquals(List.of("TABLE", "EMP", "HR"), List.of(snap.getType(), snap.getName(), snap.getSchemaName()));
        for (String f : List.of("tables/dept.sql", "views/emp_v.sql", "sequences/emp_seq.sql")) {
            assertTrue(Files.exists(project().resolve("src/database/hr/" + f)), f);
        }

        String dept = read("src/database/hr/tables/dept.sql");
        String view = read("src/database/hr/views/emp_v.sql");
        // A second export, without -schemas, after EMP is altered must rewrite only emp.sql; dept
        // and the view stay byte for byte the same.
        run("alter table emp add sal number(10,2);", "project export");
        assertNotEquals(emp, read("src/database/hr/tables/emp.sql"));
        assertTrue(read("src/database/hr/tables/emp.sql").contains("\"SAL\" NUMBER(10,2)"));
        assertEquals(dept, read("src/database/hr/tables/dept.sql"));
        assertEquals(view, read("src/database/hr/views/emp_v.sql"));
    }

    @Test
    void exportWithoutConnectionIsAnError() throws Exception {
        Files.createDirectories(project());
        // With no connection made, export reports the error in the shell output.
        String out = run("cd " + project(), "project init -name demo", "project export");
        assertTrue(out.contains("project export needs a connection"), out);
    }

    @Test
    void genArtifactZipsDist() throws Exception {
        Files.createDirectories(project());
        run("cd " + project(), "project init -name demo -schemas hr");
        // A file placed in dist must show up at the root of the zip.
        Files.writeString(project().resolve("dist/install.sql"), "prompt install");
        String out = run("project gen-artifact -name demo -format zip -verbose");
        Path zip = project().resolve("artifact/demo.zip");
        assertTrue(out.contains("artifact/demo.zip"), out);
        try (ZipFile z = new ZipFile(zip.toFile())) {
            assertTrue(z.getEntry("install.sql") != null);
        }
    }
}
