package oracle.dbtools.mcp.background;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.dbtools.mcp.McpMessages;
import oracle.dbtools.raptor.backgroundTask.IRaptorTaskStatus;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.runner.SqlClCommandsRunner;

/**
 * Runs shell scripts in the background for the asynchronous tool calls. The jobs are kept for the
 * life of the server, under ids counted from 1.
 */
public class JobsHandler {
    private static final Duration LONG_POLLING = Duration.ofSeconds(2);
    private static final AtomicInteger IDS = new AtomicInteger();
    private static final Map<Integer, CompletableFuture<String>> JOBS = new ConcurrentHashMap<>();
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "mcp-job");
        t.setDaemon(true);
        return t;
    });

    /** A script to run in a shell context on its current connection. */
    public static class Task {
        private final ScriptRunnerContext ctx;
        private final String script;

        public Task(ScriptRunnerContext ctx, String script) {
            this.ctx = ctx;
            this.script = script;
        }

        /** Runs on a copy of the context, so that its output and binds stay apart from the calls made meanwhile. */
        String run() {
            return SqlClCommandsRunner.builder().context(ctx.clone()).connection(ctx.getCurrentConnection()).build().run(script);
        }
    }

    /** How long submit waits for a result before it answers with the job's id. */
    public static Duration defaultLongPollingDuration() {
        return LONG_POLLING;
    }

    /**
     * Starts the task and waits for it up to the given time: gives its output when it ends in time,
     * else a message with the job's id, which getJobStatus and getJobResult take.
     */
    public String submit(Task task, Duration wait) {
        int id = IDS.incrementAndGet();
        CompletableFuture<String> job = CompletableFuture.supplyAsync(task::run, EXECUTOR);
        JOBS.put(id, job);
        try {
            return job.get(wait.toMillis(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            return McpMessages.format("JOB_SUBMITTED", String.valueOf(id));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return McpMessages.format("JOB_SUBMITTED", String.valueOf(id));
        } catch (ExecutionException e) {
            return McpMessages.format("MCP_ERROR", e.getCause().getLocalizedMessage());
        }
    }

    public IRaptorTaskStatus getJobStatus(int id) {
        CompletableFuture<String> job = job(id);
        if (!job.isDone()) {
            return IRaptorTaskStatus.RUNNING;
        }
        return job.isCompletedExceptionally() ? IRaptorTaskStatus.FAILED : IRaptorTaskStatus.FINISHED;
    }

    /** The job's output, or the error it failed with; waits for the job to end. */
    public String getJobResult(int id) {
        try {
            return job(id).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            return McpMessages.format("MCP_ERROR", e.getCause().getLocalizedMessage());
        }
    }

    private static CompletableFuture<String> job(int id) {
        CompletableFuture<String> job = JOBS.get(id);
        if (job == null) {
            throw new IllegalArgumentException(McpMessages.format("JOB_NOT_FOUND", String.valueOf(id)));
        }
        return job;
    }
}
