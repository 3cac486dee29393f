/**
 * Opens this module and registers DiffCommand as its SQLCLService provider, needing JDBC, the
 * Oracle driver, JGit and the dbtools common, data and project modules.
 */
open module oracle.dbtools.extension.diff {

    requires java.sql;

    requires com.oracle.database.jdbc;

    requires emapi;

    requires oracle.dbtools.extension.data;

    requires oracle.dbtools.common;
    requires oracle.dbtools.common.core;
    requires oracle.dbtools.extension.project;

    requires org.eclipse.jgit;

    provides oracle.dbtools.extension.SQLCLService with
            oracle.dbtools.extension.diff.DiffCommand;
}
