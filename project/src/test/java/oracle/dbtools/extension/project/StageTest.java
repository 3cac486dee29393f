/*
 * Builds a Git history in the temporary project and runs project stage and project release on it,
 * checking the changelogs, the staged change files and the printed messages. main exports and
 * commits the base objects on branch main; feature branches from it and commits the changes. Each
 * test then stages from the branch that is checked out. Staged files land under the next release's
 * changes folder, and release moves them into a versioned folder. Each test closes the Git handle
 * it gets back.
 */
package oracle.dbtools.extension.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;

/**
 * The jobs of project stage and release, through the shell: a project (a table, a view and a
 * procedure) exported and committed on main, then a branch feature that adds a column, adds a
 * sequence and drops a view.
 */
class StageTest extends ProjectShell {

    /**
     * Paths of the not yet released next release and of the changes staged from branch feature.
     */
    private static final String NEXT = "dist/releases/next/";
    private static final String CHANGES = NEXT + "changes/feature/";

    /** The project exported and committed on main, with the settings given set first. */
    private Git main(String... settings) throws Exception {
        connectHr("create table emp (id number(10) primary key, name varchar2(30));",
                "create view emp_v as select id, name from emp;", "create procedure p1 as begin null; end;\n/");
        run("project init -name demo -schemas hr", "project export");
        // Settings come as name, value pairs, so their count must be even.
        for (int i = 0; i < settings.length; i += 2) {
            run("project config set -name " + settings[i] + " -value " + settings[i + 1]);
        }
        // The repository is made only after the export, so the first commit holds the exported
        // files and the project settings.
        Git git = Git.init().setDirectory(project().toFile()).setInitialBranch("main").call();
        git.add().addFilepattern(".").call();
        git.commit().setMessage("main").call();
        return git;
    }

    /** The feature branch committed; the settings given are set on main first. */
    private Git feature(String... settings) throws Exception {
        Git git = main(settings);
        git.checkout().setCreateBranch(true).setName("feature").call();
        run("alter table emp add sal number(10,2);", "create sequence emp_seq;", "drop view emp_v;", "project export");
        // The view's file is deleted by hand so that the commit records the view's removal.
        Files.delete(project().resolve("src/database/hr/views/emp_v.sql"));
        git.add().addFilepattern(".").call();
        // add with update stages the deletion, which the plain add before it does not.
        git.add().setUpdate(true).addFilepattern(".").call();
        git.commit().setMessage("feature").call();
        return git;
    }

    private static int rows(String log) {
        // Counts include rows by splitting. The -1 limit keeps trailing empty parts, so n
        // occurrences always give n+1 parts: "a<include file=b" gives ["a","b"], which counts 1.
        return log.split("<include file=", -1).length - 1;
    }

    @Test
    void stageWritesTheChangelogsAndChangesOnce() throws Exception {
        feature().close();
        String out = run("project stage -verbose");
        assertFalse(out.contains("Duplicate row skipped"), out);
        assertTrue(read("dist/releases/main.changelog.xml").contains("<include file=\"next/release.changelog.xml\""), out);
        assertTrue(read(NEXT + "release.changelog.xml").contains("<include file=\"changes/feature/stage.changelog.xml\""));
        String stage = read(CHANGES + "stage.changelog.xml");
        // Three changes: the new column, the new sequence and the dropped view.
        assertEquals(3, rows(stage), stage);
        String emp = read(CHANGES + "hr/tables/emp.sql");
        assertTrue(emp.startsWith("-- liquibase formatted sql") && emp.contains("-- sqlcl_snapshot src/database/hr/tables/emp.sql:"), emp);
        // The table change is an alter that adds only SAL, not a new create table.
        assertTrue(emp.contains("alter table \"HR\".\"EMP\"\nadd (\"SAL\" number(10,2));"), emp);
        assertTrue(read(CHANGES + "hr/sequences/emp_seq.sql").contains("CREATE SEQUENCE \"HR\".\"EMP_SEQ\""));
        // The drop of the view is written inside a comment, to be uncommented by hand.
        assertTrue(read(CHANGES + "hr/views/emp_v.sql").contains("/*  Uncomment drop statement"));
        assertTrue(out.contains("Drop of VIEW HR.EMP_V staged"), out);

        // Staging again with nothing new must not add rows to either changelog.
        run("project stage");
        assertEquals(3, rows(read(CHANGES + "stage.changelog.xml")));
        assertEquals(1, rows(read(NEXT + "release.changelog.xml")));
    }

    @Test
    void excludedObjectIsNotStaged() throws Exception {
        // Excluded by schema.name, the sequence is neither written nor counted, which leaves two
        // rows.
        feature("stage.excludeObjects", "HR.EMP_SEQ").close();
        String out = run("project stage");
        assertTrue(out.contains("Excluded src/database/hr/sequences/emp_seq.sql"), out);
        assertFalse(Files.exists(project().resolve(CHANGES + "hr/sequences/emp_seq.sql")));
        assertEquals(2, rows(read(CHANGES + "stage.changelog.xml")));
    }

    @Test
    void sqlFormatWritesScripts() throws Exception {
        // With the sql format, the changelogs are scripts joined by @@ lines instead of XML, and
        // the change files have no liquibase header.
        feature("stage.generatedFormat", "sql").close();
        run("project stage");
        assertTrue(read("dist/releases/main.changelog.sql").contains("@@next/release.changelog.sql"));
        String stage = read(CHANGES + "stage.changelog.sql");
        assertTrue(stage.contains("@@hr/tables/emp.sql -- action=\"modify\""), stage);
        assertFalse(read(CHANGES + "hr/tables/emp.sql").contains("liquibase"));
        assertTrue(read("dist/install.sql").contains("@@releases/main.changelog.sql"));
    }

    @Test
    void customFileThenRelease() throws Exception {
        feature().close();
        // A custom file is added to the branch's stage changelog next to the generated ones.
        run("project stage", "project stage add-custom -file-name fix1");
        assertTrue(read(CHANGES + "custom/fix1.sql").contains("logicalFilePath:custom/fix1.sql"));
        assertTrue(read(CHANGES + "stage.changelog.xml").contains("<include file=\"custom/fix1.sql\""));
        // Release moves everything in next into the 1.0 folder, so next itself is gone.
        String out = run("project release -version 1.0");
        assertFalse(Files.exists(project().resolve(NEXT)), out);
        assertTrue(Files.exists(project().resolve("dist/releases/1.0/changes/feature/hr/tables/emp.sql")));
        assertTrue(read("dist/releases/main.changelog.xml").contains("<include file=\"1.0/release.changelog.xml\""));
    }

    @Test
    void partialReleaseKeepsTheOtherChanges() throws Exception {
        // feature2 is cut after feature is staged, and stages its own changes beside those of
        // feature.
        try (Git git = feature()) {
            run("project stage");
            git.checkout().setCreateBranch(true).setName("feature2").call();
            run("create sequence other_seq;", "project export");
            git.add().addFilepattern(".").call();
            git.commit().setMessage("feature2").call();
            run("project stage");
        }
        // Only feature is released; feature2's changes stay in next, whose changelog keeps the
        // <!--CHANGES--> marker.
        run("project release -version 1.0 -include feature");
        assertTrue(Files.exists(project().resolve("dist/releases/1.0/changes/feature/hr/tables/emp.sql")));
        String next = read(NEXT + "release.changelog.xml");
        assertTrue(next.contains("changes/feature2/stage.changelog.xml") && next.contains("<!--CHANGES-->"), next);
    }

    @Test
    void tableFileWithWrongHashIsReported() throws Exception {
        try (Git git = feature()) {
            // Renaming SAL in the file without updating its snapshot leaves the recorded hash
            // stale.
            Files.writeString(project().resolve("src/database/hr/tables/emp.sql"),
                    read("src/database/hr/tables/emp.sql").replace("\"SAL\"", "\"SALARY\""));
            git.add().addFilepattern(".").call();
            git.commit().setMessage("edited by hand").call();
        }
        String out = run("project stage");
        assertTrue(out.contains("The hash of emp.sql does not match its text"), out);
        // A file whose hash does not match is left out of staging.
        assertFalse(Files.exists(project().resolve(CHANGES + "hr/tables/emp.sql")));
    }

    @Test
    void changedProcedureIsStagedAsCode() throws Exception {
        try (Git git = feature()) {
            // Replacing p1 with a new body changes its code, which is staged whole rather than as
            // an alter.
            run("create or replace procedure p1 as begin commit; end;\n/", "project export");
            git.commit().setAll(true).setMessage("p1").call();
        }
        run("project stage");
        assertTrue(read(CHANGES + "hr/procedures/p1.sql").contains("PROCEDURE \"HR\".\"P1\" as begin commit; end;\n/"));
        assertTrue(read(CHANGES + "stage.changelog.xml").contains("<include file=\"hr/procedures/p1.sql\""));
    }

    @Test
    void viewEditedByHandIsRehashedAndStagedWithTheOtherChanges() throws Exception {
        try (Git git = main()) {
            git.checkout().setCreateBranch(true).setName("feature").call();
            run("alter table emp add sal number(10,2);", "project export");
            // The view file is overwritten with plain DDL that has no snapshot line.
            Files.writeString(project().resolve("src/database/hr/views/emp_v.sql"), "create or replace view emp_v as select id from emp;\n");
            git.commit().setAll(true).setMessage("view by hand").call();
        }
        String out = run("project stage");
        assertTrue(read(CHANGES + "hr/tables/emp.sql").contains("add (\"SAL\" number(10,2));"), out);
        assertTrue(read(CHANGES + "hr/views/emp_v.sql").contains("create or replace view emp_v as select id from emp;"));
        // Staging writes a snapshot with a fresh hash back into the source file.
        assertTrue(read("src/database/hr/views/emp_v.sql").contains("-- sqlcl_snapshot {\"hash\":"));
    }

    @Test
    void deletedHandWrittenViewStagesTheDropOfTheView() throws Exception {
        try (Git git = main()) {
            // dept_v exists only as a hand-written file; the database never held it.
            Files.writeString(project().resolve("src/database/hr/views/dept_v.sql"), "create or replace view dept_v as select id from emp;\n");
            git.checkout().setCreateBranch(true).setName("view").call();
            git.add().addFilepattern(".").call();
            git.commit().setMessage("view by hand").call();
            // Staging the view on its own branch and then merging into main makes it part of
            // main's history before feature removes it.
            run("project stage");
            git.add().addFilepattern(".").call();
            git.commit().setAll(true).setMessage("view staged").call();
            git.checkout().setName("main").call();
            git.merge().include(git.getRepository().resolve("view")).call();
            git.checkout().setCreateBranch(true).setName("feature").call();
            // The view is removed only from the project, through Git.
            git.rm().addFilepattern("src/database/hr/views/dept_v.sql").call();
            git.commit().setMessage("no view").call();
        }
        String out = run("project stage");
        assertTrue(out.contains("Drop of VIEW HR.DEPT_V staged"), out);
        assertTrue(read(CHANGES + "hr/views/dept_v.sql").contains("DROP VIEW \"HR\".\"DEPT_V\";"));
    }

    @Test
    void deletedHandWrittenCommentStagesAnEmptyComment() throws Exception {
        try (Git git = main()) {
            Files.createDirectories(project().resolve("src/database/hr/comments"));
            // The comment text holds a semicolon and a doubled quote, which must not break the
            // staged statement.
            Files.writeString(project().resolve("src/database/hr/comments/emp.sql"), "comment on table emp is 'pay; the grade''s';\n");
            git.add().addFilepattern(".").call();
            git.commit().setMessage("comment by hand").call();
            git.checkout().setCreateBranch(true).setName("feature").call();
            git.rm().addFilepattern("src/database/hr/comments/emp.sql").call();
            git.commit().setMessage("no comment").call();
        }
        String out = run("project stage");
        // The removal of a comment is staged, inside a comment block, as setting the comment to
        // ''.
        assertTrue(read(CHANGES + "hr/comments/emp.sql").contains("\ncomment on table emp is '';\n*/"), out);
    }

    @Test
    void misspeltIncludeChangesNothingAndReleasesKeepTheirOrder() throws Exception {
        feature().close();
        run("project stage");
        // A name not found under next stops the release before any version folder is made.
        String out = run("project release -version 1.0 -include feature-x");
        assertTrue(out.contains("Changes not found in the next release: feature-x"), out);
        assertFalse(Files.exists(project().resolve("dist/releases/1.0")));
        out = run("project release -version 1.0 -include feature");
        String main = read("dist/releases/main.changelog.xml");
        // (?s) lets .* cross lines; 1.0 must be listed before next in main.changelog.
        assertTrue(main.matches("(?s).*\"1\\.0/release\\.changelog\\.xml\".*\"next/release\\.changelog\\.xml\".*"), out + main);
    }

    @Test
    void sqlFormatPartialRelease() throws Exception {
        // The partial release also works with the sql format and adds an @@ line for 1.0.
        feature("stage.generatedFormat", "sql").close();
        run("project stage");
        String out = run("project release -version 1.0 -include feature");
        assertTrue(Files.exists(project().resolve("dist/releases/1.0/changes/feature/hr/tables/emp.sql")), out);
        assertTrue(read("dist/releases/main.changelog.sql").contains("@@1.0/release.changelog.sql"));
    }
}
