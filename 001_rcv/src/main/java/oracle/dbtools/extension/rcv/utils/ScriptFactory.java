package oracle.dbtools.extension.rcv.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import oracle.dbtools.extension.rcv.workflows.Result;

/**
 * Writes the SQL*Plus scripts that the rcv commands run as sysdba.
 */
public final class ScriptFactory {
    public static final String CREATE_SYSBACKUP = "create_sysbackup_user.sql";

    /**
     * Reads the db_unique_name, the user and the password from standard input; fails with
     * ORA-20001 when the name is not the connected database's; creates the user (c## in a
     * container database) or resets its password, and grants it SYSBACKUP.
     */
    private static final String CREATE_SYSBACKUP_SQL = String.join("\n",
            "whenever sqlerror exit failure",
            "set verify off",
            "set feedback off",
            "accept db_unique_name prompt ''",
            "accept user_name prompt ''",
            "accept user_password prompt '' hide",
            "declare",
            "  l_db varchar2(128);",
            "  l_cdb varchar2(3);",
            "  l_user varchar2(128) := '&user_name';",
            "  l_count number;",
            "begin",
            "  select db_unique_name, cdb into l_db, l_cdb from v$database;",
            "  if upper(l_db) <> upper('&db_unique_name') then",
            "    raise_application_error(-20001, 'db_unique_name &db_unique_name does not match ' || l_db);",
            "  end if;",
            "  if l_cdb = 'YES' then",
            "    l_user := 'c##' || l_user;",
            "  end if;",
            "  select count(*) into l_count from all_users where username = upper(l_user);",
            "  if l_count = 0 then",
            "    execute immediate 'create user ' || l_user || ' identified by \"&user_password\"';",
            "  else",
            "    execute immediate 'alter user ' || l_user || ' identified by \"&user_password\"';",
            "  end if;",
            "  execute immediate 'grant sysbackup to ' || l_user;",
            "end;",
            "/",
            "exit",
            "");

    private ScriptFactory() {
    }

    /** Writes the create-sysbackup script into the folder; returns its path. */
    public static String generateCreateSysbackupScript(String directory) {
        String path = String.join(File.separator, directory, CREATE_SYSBACKUP);
        try {
            Files.createDirectories(Paths.get(directory));
            Files.writeString(Paths.get(path), CREATE_SYSBACKUP_SQL);
        } catch (IOException e) {
            throw Result.commandExecException("Failed to write " + path + ": " + e.getMessage());
        }
        return path;
    }
}
