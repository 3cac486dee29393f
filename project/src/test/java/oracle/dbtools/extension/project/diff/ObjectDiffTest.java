/*
 * Checks the statements that ObjectDiff.instantiate(oldDdl, newDdl).alters() returns. For a table,
 * these are a column modify and drop, replacement of the primary key and of a unique constraint,
 * and a new index, with nothing returned for a change of whitespace only. For a sequence, only the
 * changed options come out, never START WITH.
 */
package oracle.dbtools.extension.project.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The alters that stage writes for a changed table or sequence. */
class ObjectDiffTest {

    @Test
    void tableAlters() throws Exception {
        String alters = ObjectDiff.instantiate(
                "CREATE TABLE \"T\" (\"ID\" NUMBER NOT NULL ENABLE, \"NAME\" VARCHAR2(50), \"C\" DATE,"
                        + " PRIMARY KEY (\"ID\") ENABLE, CONSTRAINT \"T_UK\" UNIQUE (\"NAME\") ENABLE);",
                "CREATE TABLE \"T\" (\"ID\" NUMBER NOT NULL ENABLE, \"NAME\" VARCHAR2(80) NOT NULL ENABLE,"
                        + " PRIMARY KEY (\"ID\", \"NAME\") ENABLE, CONSTRAINT \"T_UK\" UNIQUE (\"NAME\", \"ID\") ENABLE);\n"
                        + "CREATE INDEX \"I\" ON \"T\" (\"NAME\");").alters();
        for (String alter : new String[] { "alter table \"T\"\nmodify (\"NAME\" varchar2(80) not null);",
                "alter table \"T\"\ndrop (\"C\");", "alter table \"T\"\n drop primary key cascade;",
                "alter table \"T\"\n add primary key (\"ID\",\n\"NAME\") enable;", "alter table \"T\"\ndrop constraint \"T_UK\";",
                "alter table \"T\"\nadd constraint \"T_UK\" unique (\"NAME\", \"ID\") enable;", "create index \"I\" on \"T\" (\"NAME\");" }) {
            // Each alter is checked with contains, so neither the order of the alters nor any
            // extra output is tested.
            assertTrue(alters.contains(alter), alter + " in\n" + alters);
        }
        assertEquals("", ObjectDiff.instantiate("create table t (a number)", "create table t (a  number)").alters().trim());
    }

    @Test
    void sequenceAltersLeaveStartWithOut() throws Exception {
        String old = "CREATE SEQUENCE \"S\" MINVALUE 1 INCREMENT BY 1 START WITH 1 NOCACHE NOCYCLE;";
        // INCREMENT BY 1 to 2 and NOCACHE to CACHE 5 come out as written in the new DDL, while
        // START WITH 1 to 9 is left out.
        assertEquals("alter sequence \"S\" INCREMENT BY 2 CACHE 5;\n", ObjectDiff.instantiate(old,
                "CREATE SEQUENCE \"S\" MINVALUE 1 INCREMENT BY 2 START WITH 9 CACHE 5 NOCYCLE;").alters());
        assertEquals("", ObjectDiff.instantiate(old, old.replace("START WITH 1", "START WITH 40")).alters());
    }
}
