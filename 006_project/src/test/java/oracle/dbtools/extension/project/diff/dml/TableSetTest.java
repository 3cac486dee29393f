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

    @TempDir
    Path tmp;

    @Test
    void updatesOfTheChangedRows() throws Exception {
        System.setProperty("oracle.standin.home", tmp.toString());
        try (Connection sys = DriverManager.getConnection("jdbc:oracle:thin:system/oracle@localhost:1521/orcl");
             Statement s = sys.createStatement()) {
            s.execute("create user hr identified by hr");
        }
        try (Connection conn = DriverManager.getConnection("jdbc:oracle:thin:hr/hr@localhost:1521/orcl");
             Statement s = conn.createStatement()) {
            s.execute("create table dept (id number(10) primary key, name varchar2(30))");
            s.execute("create table emp (id number(10) primary key, name varchar2(30), sal number(10), dept_id number(10) references dept(id))");
            s.execute("insert into dept values (1, 'SALES'), (2, 'IT')");
            s.execute("insert into emp values (10, 'KING', 100, 1), (11, 'SCOTT', 50, 2)");
            TableSet before = new TableSet(List.of("HR.DEPT", "HR.EMP"), conn);
            s.execute("update emp set sal = 75 where id = 11");
            s.execute("update dept set name = 'OPS' where id = 2");
            TableSet after = new TableSet(List.of("HR.DEPT", "HR.EMP"), conn);

            StringBuilder updates = new StringBuilder();
            for (String table : List.of("HR.DEPT", "HR.EMP")) {
                Table b = before.name2table.get(table);
                for (Map.Entry<ProjectedTuple, Tuple> row : b.pk2row.entrySet()) {
                    updates.append(new Update(row.getValue(), after.name2table.get(table).pk2row.get(row.getKey())));
                }
            }
            assertEquals("update HR.DEPT\n set\n   NAME='OPS'\nwhere ID='2' ;\n\n"
                    + "update HR.EMP\n set\n   SAL='75'\nwhere ID='11' ;\n\n", updates.toString());
        }
    }
}
