package oracle.dbtools.runner;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.CommandRegistry;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.WrapBufferOutputStreamToWriter;

/**
 * Runs shell lines (commands, SQL, PL/SQL) in a context, on a connection, and returns what they
 * print. The output is captured through a WrapBufferOutputStreamToWriter, which is the context's
 * {@value #OUTPUT_STREAM_WRAPPER} property while the lines run; when that property already holds
 * a wrapper (a runner of the same context is capturing), the lines print into it and run returns
 * an empty text.
 */
public final class SqlClCommandsRunner {

    public static final String OUTPUT_STREAM_WRAPPER = "output_stream_wrapper";

    private final ScriptRunnerContext ctx;
    private final Connection conn;

    private SqlClCommandsRunner(ScriptRunnerContext ctx, Connection conn) {
        this.ctx = ctx;
        this.conn = conn;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Runs the lines and returns their output. */
    public String run(String script) {
        if (conn != null) {
            ctx.setCurrentConnection(conn);
        }
        ScriptExecutor outer = ctx.getService(ScriptExecutor.class);
        ScriptExecutor executor = new ScriptExecutor(ctx,
                outer != null ? outer.getRegistry() : CommandRegistry.standard());
        Object previous = ctx.getProperty(OUTPUT_STREAM_WRAPPER);
        if (previous instanceof OutputStream) {
            try {
                executor.run(script);
            } finally {
                restore(outer);
            }
            return "";
        }
        StringWriter captured = new StringWriter();
        OutputStream out = ctx.getOutputStream();
        WrapBufferOutputStreamToWriter wrapper = new WrapBufferOutputStreamToWriter(out);
        try {
            wrapper.setOut(ctx, new BufferedWriter(captured));
            ctx.setOutputStream(wrapper);
            ctx.putProperty(OUTPUT_STREAM_WRAPPER, wrapper);
            executor.run(script);
        } catch (IOException e) {
            ctx.writeln(e.getMessage());
        } finally {
            ctx.setOutputStream(out);
            ctx.putProperty(OUTPUT_STREAM_WRAPPER, previous);
            restore(outer);
            try {
                wrapper.close();
            } catch (IOException e) {
                // the captured text so far is kept
            }
        }
        return captured.toString();
    }

    /** Gives the context back its executor; a context that had none keeps this run's (and its registry). */
    private void restore(ScriptExecutor outer) {
        if (outer != null) {
            ctx.putService(ScriptExecutor.class, outer);
        }
    }

    public static final class Builder {

        private ScriptRunnerContext ctx;
        private Connection conn;

        public Builder context(ScriptRunnerContext ctx) {
            this.ctx = ctx;
            return this;
        }

        /** The connection the lines run on (made current); null keeps the context's. */
        public Builder connection(Connection conn) {
            this.conn = conn;
            return this;
        }

        public SqlClCommandsRunner build() {
            return new SqlClCommandsRunner(ctx != null ? ctx : new ScriptRunnerContext(), conn);
        }
    }
}
