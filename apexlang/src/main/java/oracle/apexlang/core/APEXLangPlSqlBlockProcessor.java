package oracle.apexlang.core;

/**
 * Application model transpiled PL/SQL block processor
 */
@FunctionalInterface
public interface APEXLangPlSqlBlockProcessor {

  /**
   * Process the provided PL/SQL block
   *
   * @param plSqlBlock The PL/SQL block
   *
   * @throws APEXLangPlSqlBlockProcessingException if the block cannot be processed
   */
  void call(String plSqlBlock) throws APEXLangPlSqlBlockProcessingException;

}
