/*
 * Checks SqlRecognizer's password masking and its splitting of a script into statements.
 */
package oracle.dbtools.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class SqlRecognizerTest {

    @Test
    void passwordsMasked() {
        assertEquals("connect hr/*****@db:1521/x", SqlRecognizer.reductPwd("connect hr/secret@db:1521/x"));
        // A quoted password containing a blank is masked whole, quotes included.
        assertEquals("conn -save a hr/*****", SqlRecognizer.reductPwd("conn -save a hr/\"p w\""));
        assertEquals("create user u identified by *****;", SqlRecognizer.reductPwd("create user u identified by p;"));
    }

    @Test
    void statementsSplitWithTerminators() {
        // A quoted semicolon or one after -- does not end a statement; blank lines are dropped and
        // a block ends at its / line.
        assertEquals(List.of("select ';' from dual;", "insert into t -- a;\nvalues (1);",
                "begin\n  x := 1;\nend;\n/", "alter table t add (c number);"),
                SqlRecognizer.getStatements("select ';' from dual;\n\ninsert into t -- a;\nvalues (1);\n"
                        + "begin\n  x := 1;\nend;\n/\nalter table t add (c number);"));
    }
}
