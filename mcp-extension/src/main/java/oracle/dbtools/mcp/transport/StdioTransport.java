/*
 * Wraps the streams given to the SDK's StdioServerTransportProvider in counting filters. Input
 * splits what the server reads into lines and counts each request, meaning a message with an id
 * and a method; Output splits what it writes and counts each answer, meaning an id with no method.
 * When the input reaches its end, Input holds back that -1 until the answers have caught up with
 * the requests, then sets ended, which releases awaitEnd. The three counters are shared by the
 * reading and writing threads and guarded by lock.
 */
package oracle.dbtools.mcp.transport;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.server.transport.StdioServerTransportProvider;
import io.modelcontextprotocol.spec.McpServerTransportProvider;

/**
 * Newline-delimited JSON-RPC over a pair of streams, such as the process's stdin and stdout. The end of the input reaches the server only
 * once every request read has been answered, so that a client that closes its side after writing
 * still gets all its answers.
 */
public class StdioTransport {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final StdioServerTransportProvider provider;
    private final Object lock = new Object();
    private int requests;
    private int answers;
    /**
     * Set once, after end of input and the last answer. awaitEnd waits on it.
     */
    private boolean ended;

    public StdioTransport(InputStream in, OutputStream out) {
        this.provider = new StdioServerTransportProvider(McpJsonMapper.getDefault(), new Input(in), new Output(out));
    }

    public McpServerTransportProvider provider() {
        return provider;
    }

    /** Waits until the input has ended and every request is answered. */
    public void awaitEnd() throws InterruptedException {
        synchronized (lock) {
            while (!ended) {
                lock.wait();
            }
        }
    }

    /** Counts what one whole line is: a request (id and method) or an answer (id, no method). */
    private void line(byte[] bytes, boolean inbound) {
        try {
            JsonNode node = MAPPER.readTree(bytes);
            // Notifications have no id and are skipped, so a message such as
            // notifications/initialized adds nothing to wait for.
            if (node == null || !node.has("id")) {
                return;
            }
            synchronized (lock) {
                // Only client requests and server answers are counted, so server-sent requests and
                // the client's replies to them never hold up the end of input.
                if (inbound && node.has("method")) {
                    requests++;
                } else if (!inbound && !node.has("method")) {
                    answers++;
                    // Wakes the end-of-input wait in Input.read, which then rechecks answers
                    // against requests.
                    lock.notifyAll();
                }
            }
        } catch (IOException e) {
            // not JSON: the server reports it
        }
    }

    private final class Input extends FilterInputStream {
        private final ByteArrayOutputStream current = new ByteArrayOutputStream();

        Input(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            // Sends single-byte reads through the array read so they are counted too. The & 0xff
            // turns the signed byte into 0..255, so a 0xFF byte is not taken for end of stream.
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            if (n < 0) {
                synchronized (lock) {
                    try {
                        // Blocks the reader until each counted request has its answer: with 3
                        // requests read and 2 answers written, it waits for the third.
                        while (answers < requests) {
                            lock.wait();
                        }
                    } catch (InterruptedException e) {
                        // Keeps the interrupt flag and ends anyway, so awaitEnd is still released.
                        Thread.currentThread().interrupt();
                    }
                    ended = true;
                    lock.notifyAll();
                }
                return -1;
            }
            // Bytes after the last newline stay in current until a newline arrives, so a final
            // line without one is never counted.
            for (int i = off; i < off + n; i++) {
                if (b[i] == '\n') {
                    line(current.toByteArray(), true);
                    current.reset();
                } else {
                    current.write(b[i]);
                }
            }
            return n;
        }
    }

    private final class Output extends FilterOutputStream {
        private final ByteArrayOutputStream current = new ByteArrayOutputStream();

        Output(OutputStream out) {
            super(out);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // The bytes pass through unchanged, and the copy in current is used only for counting.
            out.write(b, off, len);
            for (int i = off; i < off + len; i++) {
                if (b[i] == '\n') {
                    // Flushes before counting, so by the time an answer lets the end of input
                    // through, the client already has that answer.
                    out.flush();
                    line(current.toByteArray(), false);
                    current.reset();
                } else {
                    current.write(b[i]);
                }
            }
        }

        @Override
        public void write(int b) throws IOException {
            // Sends single-byte writes through the array write so they are split and counted in
            // the same way.
            write(new byte[] {(byte) b}, 0, 1);
        }
    }
}
