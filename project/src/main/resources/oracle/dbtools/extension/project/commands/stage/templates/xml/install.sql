-- Installs the project in the schemas %SCHEMAS% (written by version %CURRENT_VERSION%).
-- Run from the dist folder.
@@utils/prechecks.sql
liquibase update -changelog-file releases/main.changelog.xml
@@utils/recompile.sql
