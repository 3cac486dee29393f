package oracle.dbtools.extension.project;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.runner.SqlClCommandsRunner;

/**
 * Runs shell lines as a user types them, in a project folder, on a stand-in database of its own.
 */
abstract class ProjectShell {

    @TempDir
    Path tmp;

    final ScriptRunnerContext ctx = new ScriptRunnerContext();

    Path project() {
        return tmp.resolve("demo");
    }

    String run(String... lines) {
        return SqlClCommandsRunner.builder().context(ctx).build().run(String.join("\n", lines) + "\n");
    }

    /** Connected as a new user HR that holds the objects the statements make; in the project folder. */
    String connectHr(String... statements) throws Exception {
        System.setProperty("oracle.standin.home", tmp.resolve("db").toString());
        Files.createDirectories(project());
        String out = run("connect system/oracle@localhost:1521/orcl", "create user hr identified by hr;",
                "connect hr/hr@localhost:1521/orcl");
        return out + run(statements) + run("cd " + project());
    }

    String read(String path) throws Exception {
        return Files.readString(project().resolve(path), StandardCharsets.UTF_8);
    }
}
