-- Installs the project in the schemas %SCHEMAS% (written by version %CURRENT_VERSION%).
-- Run from the dist folder.
@@utils/prechecks.sql
@@releases/main.changelog.sql
@@utils/recompile.sql
