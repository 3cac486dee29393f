/*
 * Carries the outcome of one compilation: errors, warnings, the compiled components and the SQL
 * fragments needed to produce PL/SQL later. Transpiler produces the output on demand, either as
 * one cached string or streamed in blocks to a processor.
 */
package oracle.apexlang.core;

import java.util.Collection;
import java.util.List;

public class APEXLangCompilationResult {

  private final APEXLangSyntaxError[] errors;
  private final APEXLangWarning[] warnings;
  private final List<Component> componentsParameters;
  private final String generatedSQLArtifacts;
  private final String preImportSql;
  private final String postImportSql;
  final APEXLangCompilerContext compilerContext;
  private String plsqlOutput;

  /**
   * Block size limit passed to Transpiler when output is streamed to a block processor.
   */
  public final Integer PROCESSED_PLSQL_BLOCK_MAX_SIZE = 100_000;

  public APEXLangCompilationResult( APEXLangSyntaxError[] errors, APEXLangWarning[] warnings, List<Component> componentsParameters,
    String generatedSQLArtifacts, String preImportSql, String postImportSql, APEXLangCompilerContext compilerContext ) {

    this.errors = errors;
    this.componentsParameters = componentsParameters;
    this.warnings = warnings;
    this.generatedSQLArtifacts = generatedSQLArtifacts;
    this.preImportSql = preImportSql;
    this.postImportSql = postImportSql;
    this.compilerContext = compilerContext;
    this.plsqlOutput = null;

  }

  public APEXLangCompilationResult(String plsqlOutput){
    // Wraps ready-made output: the error array is empty and every other input is null, so
    // getPlsqlOutput returns the supplied string without transpiling when it is not null.
    this( new APEXLangSyntaxError[0], null, null, null, null, null, null);
    this.plsqlOutput = plsqlOutput;
  }


  public APEXLangSyntaxError[] getErrors() {
    return errors;
  }

  public String getPlsqlOutput() {

    // The first call transpiles and caches the result; later calls return that same string.
    if ( plsqlOutput == null ) {
      plsqlOutput = Transpiler.transpile( componentsParameters, generatedSQLArtifacts, preImportSql, postImportSql, compilerContext );
    }

    return plsqlOutput;
  }

  public void processPlSqlOutput( APEXLangPlSqlBlockProcessor plSqlBlockProcessor ) throws APEXLangPlSqlBlockProcessingException {

    // Streamed output is not cached, so each call transpiles again.
    Transpiler.transpile( componentsParameters, generatedSQLArtifacts, preImportSql, postImportSql, compilerContext, PROCESSED_PLSQL_BLOCK_MAX_SIZE, plSqlBlockProcessor );

  }

  public Collection<Component> getComponentsParameters() {
    return componentsParameters;
  }

  public APEXLangWarning[] getWarnings() {
    return warnings;
  }

}
