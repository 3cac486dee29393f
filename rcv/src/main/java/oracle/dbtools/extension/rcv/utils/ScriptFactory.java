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
     * Reads the db_unique_name, the user and the password from standard input; names the user
     * only when the db_unique_name is the connected database's (so a wrong one makes CREATE USER
     * fail), with c## in a container database; creates it (or sets its password) and grants it
     * SYSBACKUP.
     */
    private static final String CREATE_SYSBACKUP_SQL = String.join("\n",
            "whenever sqlerror exit failure",
            "set verify off",
            "set feedback off",
            "accept db_unique_name prompt ''",
            "accept user_name prompt ''",
            "accept user_password prompt '' hide",
            "column sysbackup_user new_value sysbackup_user noprint",
            "select decode(cdb, 'YES', 'c##', '') || '&user_name' sysbackup_user from v$database"
                    + " where upper(db_unique_name) = upper('&db_unique_name');",
            "column ddl new_value ddl noprint",
            "select case when count(*) = 0 then 'create' else 'alter' end ddl from all_users"
                    + " where username = upper('&sysbackup_user');",
            "&ddl user &sysbackup_user identified by \"&user_password\";",
            "grant sysbackup to &sysbackup_user;",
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
