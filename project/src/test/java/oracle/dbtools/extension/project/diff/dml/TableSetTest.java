/*
 * Takes TableSet snapshots of HR tables over a JDBC connection and checks two things. First,
 * Update, built from a before row and an after row matched by key, prints only the columns that
 * changed. Second, each of four tables loads both of its rows: two with cross-referencing id
 * columns, one with no primary key but two unique constraints, and one with a quoted TS# column.
 * connectHr gives each test its own database and user.
 */
package oracle.dbtools.extension.project.diff.dml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The row-data diff of two tables on the stand-in database. */
class TableSetTest {

    /**
     * JUnit gives each test method a new empty folder, which connectHr passes on through a system
     * property.
     */
    @TempDir
    Path tmp;

    /** Connected as a new user HR on a stand-in database of its own. */
    private Connection connectHr() throws Exception {
        // The property is set before any connection opens and names this test's folder. The system
        // account then creates HR, and only the HR connection is returned, so the caller owns it
        // and closes it.
        System.setProperty("oracle.standin.home", tmp.toString());
        try (Connection sys = DriverManager.getConnection("jdbc:oracle:thin:system/oracle@localhost:1521/orcl");
             Statement s = sys.createStatement()) {
            s.execute("create user hr identified by hr");
        }
        return DriverManager.getConnection("jdbc:oracle:thin:hr/hr@localhost:1521/orcl");
    }

    @Test
    void updatesOfTheChangedRows() throws Exception {
        try (Connection conn = connectHr();
             Statement s = conn.createStatement()) {
            s.execute("create table dept (id number(10) primary key, name varchar2(30))");
            s.execute("create table emp (id number(10) primary key, name varchar2(30), sal number(10), dept_id number(10) references dept(id))");
            s.execute("insert into dept values (1, 'SALES'), (2, 'IT')");
            s.execute("insert into emp values (10, 'KING', 100, 1), (11, 'SCOTT', 50, 2)");
            // This snapshot is taken before the updates; the second one, taken after them, uses
            // the same table names and connection.
            TableSet before = new TableSet(List.of("HR.DEPT", "HR.EMP"), conn);
            s.execute("update emp set sal = 75 where id = 11");
            s.execute("update dept set name = 'OPS' where id = 2");
            TableSet after = new TableSet(List.of("HR.DEPT", "HR.EMP"), conn);

            StringBuilder updates = new StringBuilder();
            for (String table : List.of("HR.DEPT", "HR.EMP")) {
                Table b = before.name2table.get(table);
                // Each before row is looked up in the after table by its key. No row is inserted
                // or deleted here, so every lookup finds a row.
                for (Map.Entry<ProjectedTuple, Tuple> row : b.pk2row.entrySet()) {
                    updates.append(new Update(row.getValue(), after.name2table.get(table).pk2row.get(row.getKey())));
                }
            }
            // The unchanged rows DEPT 1 and EMP 10 add nothing, so only two statements remain.
            // Each sets just the changed column, is keyed by ID, and quotes its numbers as text.
            assertEquals("update HR.DEPT\n set\n   NAME='OPS'\nwhere ID='2' ;\n\n"
                    + "update HR.EMP\n set\n   SAL='75'\nwhere ID='11' ;\n\n", updates.toString());
        }
    }

    /** Tables that refer to each other, a key of two unique constraints, a column of a dictionary table not compared. */
    @Test
    void everyRowOfTablesThatReferToEachOtherOrHaveSeveralKeys() throws Exception {
        try (Connection conn = connectHr();
             Statement s = conn.createStatement()) {
            s.execute("create table dept (id number(10) primary key, name varchar2(30), emp_id number(10))");
            s.execute("create table emp (id number(10) primary key, name varchar2(30), dept_id number(10))");
            // GRADE has no primary key. Its two rows share LO=1 and CODE='A' but differ in HI and
            // LVL, so each unique key tells them apart.
            s.execute("create table grade (lo number(10), hi number(10), code varchar2(10), lvl number(10), unique (lo, hi), unique (code, lvl))");
            s.execute("create table space (id number(10) primary key, name varchar2(30), \"TS#\" number(10))");
            s.execute("insert into dept values (1, 'SALES', 10), (2, 'IT', 11)");
            s.execute("insert into emp values (10, 'KING', 1), (11, 'SCOTT', 2)");
            s.execute("insert into grade values (1, 2, 'A', 1), (1, 3, 'A', 2)");
            s.execute("insert into space values (1, 'USERS', 4), (2, 'TEMP', 3)");
            TableSet set = new TableSet(List.of("HR.DEPT", "HR.EMP", "HR.GRADE", "HR.SPACE"), conn);
            for (String table : List.of("HR.DEPT", "HR.EMP", "HR.GRADE", "HR.SPACE")) {
                // Each table must report the 2 rows inserted; the table name is the failure
                // message.
                assertEquals(2, set.name2table.get(table).cardinality(), table);
            }
        }
    }
}
