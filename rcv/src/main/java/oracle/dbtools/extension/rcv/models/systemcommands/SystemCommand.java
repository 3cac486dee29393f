/*
 * Runs external processes through ProcessBuilder with an optional set of extra environment
 * variables. Callers configure it with chained calls to environment, setEnvironmentVariable and
 * logger before a run. The synchronous run variants merge stderr into stdout, read the output to
 * its end and wait for the exit code, returning both in an ExecutionResult. When start, reading or
 * waiting fails, they return the exception message with code -1. runInBackground starts the
 * process and hands it to the caller.
 */
package oracle.dbtools.extension.rcv.models.systemcommands;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.extension.rcv.workflows.Workflow;

public class SystemCommand {
  /**
   * Pairs a process's captured output with its exit code; code -1 with an exception message marks
   * a run that failed inside this class.
   */
  public static class ExecutionResult {
    private String output;
    private int returnCode;

    public ExecutionResult(String output,int returnCode) {
      this.output = output;
      this.returnCode = returnCode;
    }

    public String getOutput() {
      return this.output;
    }

    public int getReturnCode()  {
      return this.returnCode;
    }
  }

  private HashMap<String,String> environment = null;
  private Logger logger;
  private boolean printOutput;

  public SystemCommand environment(HashMap<String,String> environment) {
    // Replaces any variables set earlier; later setEnvironmentVariable calls then add into the map
    // passed here.
    this.environment = environment;
    return this;
  }

  public SystemCommand logger(Logger logger) {
    this.logger = logger;
    return this;
  }

  public SystemCommand setEnvironmentVariable(String name, String value) {
    if (environment == null) {
      environment = new HashMap<>();
    }
    // A pair with a null name or value is dropped without error, though the map is still created.
    if (name != null && value != null) {
      environment.put(name,value);
    }
    return this;
  }

  private ProcessBuilder getProcessBuilder(List<String> args) {
    ProcessBuilder builder = new ProcessBuilder(args);
    if (environment != null) {
      // builder.environment() starts from the current process environment, so these entries add to
      // or override it rather than replace it.
      Map<String,String> processEnvironment =  builder.environment();
      for (String key : environment.keySet()) {
        processEnvironment.put(key, environment.get(key));
        if(logger != null) {
          logger.log(Level.FINE,key+": "+environment.get(key));
        }
      }
    }
    return builder;
  }

  public ExecutionResult run(String... args) {
    return this.run(List.of(args));
  }

  public ExecutionResult run(List<String> args) {
    if (logger != null) {
      logger.log(Level.FINE, String.join(" ", args));
    }

    ProcessBuilder builder = getProcessBuilder(args);
    // Merging stderr means only one pipe needs draining, and the output is read to its end before
    // waitFor so a child filling its pipe does not block.
    builder.redirectErrorStream(true);
    StringBuilder sb = new StringBuilder();
    try {
      Process process = builder.start();
      String lineSeparator = System.lineSeparator();

      try(BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
        String line;
        while ((line = reader.readLine()) != null) {
          if (logger != null)
            logger.log(Level.FINE, line + lineSeparator);
          sb.append(line).append(lineSeparator);
        }
      }

      int rc = process.waitFor();
      return new ExecutionResult(sb.toString(),rc);
    } catch (IOException | InterruptedException e) {
      Workflow.logException(e,logger);
      return new ExecutionResult(e.getMessage(),-1);
    }

  }

  public ExecutionResult run(List<String> args, String input) {
    if (logger != null)
      logger.log(Level.FINE, String.join(" ",args));
    ProcessBuilder builder = getProcessBuilder(args);
    builder.redirectErrorStream(true);
    StringBuilder sb = new StringBuilder();
    try {
      Process process = builder.start();
      String s = null;
      try (BufferedReader stdOutput = new BufferedReader(new
        InputStreamReader(process.getInputStream()))) {
        BufferedWriter stdInput = new BufferedWriter(new
        OutputStreamWriter(process.getOutputStream()));
        // Closing stdin after writing one line signals end of input, so a child reading until EOF
        // can finish and the output loop below can end.
        stdInput.write(input + System.getProperty("line.separator"));
        stdInput.flush();
        stdInput.close();
        while ((s = stdOutput.readLine()) != null){
          if (printOutput)
            System.out.println("\t"+s);
          sb.append(s);
          sb.append(System.getProperty("line.separator"));
        }
      }
      int rc = process.waitFor();
      return new ExecutionResult(sb.toString(),rc);
    } catch (Exception e) {
      System.out.println("failed to run command: " + e.getMessage());
      if (logger != null) {
        logger.log(Level.FINE, "Failed to run command.", e);
      }
      return new ExecutionResult(e.getMessage(),-1);
    }
  }

  public Process runInBackground(List<String> args) throws IOException {
    if (logger != null)
      logger.log(Level.FINE, String.join(" ",args));
    ProcessBuilder builder = getProcessBuilder(args);
    // Stderr is not redirected here, so the caller owns the Process and must handle its streams
    // and exit.
    return builder.start();
  }
}
