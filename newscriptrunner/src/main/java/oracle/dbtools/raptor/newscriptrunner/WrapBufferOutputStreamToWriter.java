package oracle.dbtools.raptor.newscriptrunner;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Uses a java.io.BufferedWriter as a back end.
 * The output stream is drained into the writer inside a Thread (OutputRedirectorForSpool).
 *
 * A bounded queue of chunks is used between the wrapped BufferedOutputStream and the BufferedReader.
 */
public class WrapBufferOutputStreamToWriter extends BufferedOutputStream {

	/**
	 * Capacity counts queued write calls, not bytes; once 1024 chunks are pending, writers block
	 * until the redirector thread drains some.
	 */
	private final static int DEFAULT_QUEUE_CAPACITY = 1024;
    private final BlockingQueue<Chunk> queue;
	private volatile boolean closing = false;
    private volatile boolean closed = false;
    private OutputRedirectorForSpool outputRedirectorForSpool = null;

    private ScriptRunnerContext ctx;
    private BufferedWriter writer; // Warning in above worker, we assume that there is only 1 thread writing to this?
    private String m_terminator = System.lineSeparator();
    
	public WrapBufferOutputStreamToWriter(OutputStream out) {
		super(new BufferedOutputStream(new ByteArrayOutputStream()));
		this.queue = new LinkedBlockingQueue<>(DEFAULT_QUEUE_CAPACITY);
	}

    public WrapBufferOutputStreamToWriter(OutputStream out, int size) {
        super(new BufferedOutputStream(new ByteArrayOutputStream()), size);
        this.queue = new LinkedBlockingQueue<>(DEFAULT_QUEUE_CAPACITY);
    }
    
	/**
	 * Stops the previous redirector (waiting up to 2 s) before taking the new writer, so output
	 * queued for the old writer is drained into it first.
	 */
	public synchronized void setOut(ScriptRunnerContext c, BufferedWriter newB) throws IOException {
        // if spooling is on and we switch users, we want to be sure that previous spooling is
        // not leaking out. We have the same scheme for scriptrunner An oustide thread (else deadlock in stream writer) and newB is clean. So pull out the thread and start again.
        shutdownQuietly();

		ctx = c;

	    writer = newB;

	    // Must be reset after shutdownQuietly; otherwise the new thread's stream would end as soon
	    // as the queue is empty.
	    closing = false;
        closed = false;

	    // need outputRedirectorForSpool to Write to  writer ASAP.
        outputRedirectorForSpool = new OutputRedirectorForSpool();
        outputRedirectorForSpool.start();
	}

	public Thread getThread() {
        return outputRedirectorForSpool;
    }

    /**
     * Bytes go to the queue on every write; the writer is flushed only when the redirector thread
     * ends.
     */
    @Override
    public void flush() throws IOException {
        // no-op
    }
    
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Once the redirector has finished, further output is dropped without error.
        if (closed) return;
        if (len == 0) return;
        // defensive copy: callers may reuse `b` (e.g. PrintWriter via OutputStreamWriter)
        byte[] copy = new byte[len];
        System.arraycopy(b, off, copy, 0, len);
        try {
            // Blocks while the queue is full; if interrupted, this chunk is lost and the interrupt
            // flag is restored.
            queue.put(new Chunk(copy, 0, len));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void write(int b) throws IOException {
        if (closed) return;
        byte[] buffer = new byte[1];
        buffer[0] = (byte) b;
        try {
            queue.put(new Chunk(buffer, 0, buffer.length));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public synchronized void close() throws IOException {
    	shutdownQuietly();
    }

	@Override
	public void write(byte[] b) throws IOException {
		if (b != null ) {
			write(b, 0, b.length);
		}
	}
	
	public void setTerminator(String terminator) {
		m_terminator = terminator;
	}
	
	public String getTerminator() {
		return m_terminator;
	}

	/**
	 * A thread draining the buffer and copying it out to a BufferedWriter
	 */
	class OutputRedirectorForSpool extends Thread {

        @Override
		public void run() {
	        // Must match the charset the producers encoded with, or multi-byte characters are
	        // decoded wrongly.
	        String encoding = ctx != null && ctx.getEncoding()!=null ? ctx.getEncoding() : Charset.defaultCharset().name(); // we don't really expect to use default encoding else we are mixing mediums, more just to be safe.
	        // read the queued bytes line by line until error/EOF and close.
	        try (
	        		BufferedReader br = new BufferedReader(new InputStreamReader(new QueueInputStream(), encoding))
	        	) {
	        	String line;
	        	// readLine splits on \n, \r or \r\n and returns an unterminated last line, so
	        	// "a\r\nb" is written as "a", terminator, "b", terminator.
	        	while ((line = br.readLine()) != null) {
                	writer.write(line); // no flush here, for performance
                	writer.write(m_terminator); // add line separator, since native readLine chomps it off
	        	}
	        } catch (IOException e) {
            	Logger.getLogger(getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
			} finally {
	            try {
	            	writer.flush(); // before closing or will discard the buffer
	            } catch (IOException e) {
	            	// A flush failure isn't fatal.
	            	// Considered safe to ignore.
	            }
	            try {
	            	writer.close();
	            } catch (IOException e) {
	            	// so we can exit
	            }
	            // Set only after the writer is closed; writes arriving before then are still
	            // queued but may never be read.
	            closed = true;
	        }
        }
    }

	/**
	 * Carrier for one write() call. Holds a reference to the source buffer.
	 */
	static class Chunk {
        final byte[] buf;
        final int off;
        final int len;
        Chunk(byte[] buf, int off, int len) {
            this.buf = buf; this.off = off; this.len = len;
        }
    }
	
	/**
	 * Presents the queue as a byte stream that blocks until data arrives and reports end of stream
	 * only when closing is set and the queue is empty.
	 */
	class QueueInputStream extends InputStream {

	    private byte[] current;  // current buffer being read (no copy)
	    private int pos;         // position inside current buffer
	    private int end;         // logical end of data

	    @Override
	    public int read() throws IOException {
	        if (!fillBufferIfEmpty()) return -1;
	        // Masking keeps byte 0xFF as 255 instead of -1, which would read as end of stream.
	        return current[pos++] & 0xFF;
	    }

	    @Override
	    public int read(byte[] b, int off, int len) throws IOException {
	        if (!fillBufferIfEmpty()) return -1;
	        // Returns at most the rest of the current chunk; the reader loops for more.
	        int n = Math.min(len, end - pos);
	        System.arraycopy(current, pos, b, off, n);
	        pos += n;
	        return n;
	    }

	    private boolean fillBufferIfEmpty() {
	        while (pos == end) {
	            // closing and empty queue - done
	            if (closing && queue.isEmpty()) {
	                return false;
	            }
	            try {
	            	// wait for a chunk with a short timeout to re-check closing
	                Chunk c = queue.poll(50, TimeUnit.MILLISECONDS);
	                if (c == null) continue;  // timeout - recheck
	                current = c.buf;
	                pos = c.off;
	                end = c.off + c.len;
	            } catch (InterruptedException e) {
	                Thread.currentThread().interrupt();
	                // Treated as end of stream, so the redirector still flushes and closes the
	                // writer.
	                return false;
	            }
	        }
	        return true;
	    }
	}

	/**
	 * shutdown the thread.
	 */
    private synchronized void shutdownQuietly() {
        if (outputRedirectorForSpool != null) {
            try {
            	closing = true;
            	// If the thread is still draining after 2 s, the reference is dropped anyway and
            	// the thread keeps running on its own.
            	outputRedirectorForSpool.join(2000);
            } catch (InterruptedException e) {
                // The finally block still clears the reference; the interrupt flag is restored
                // for the caller.
                Thread.currentThread().interrupt();
                return;
            } finally {
            	outputRedirectorForSpool = null;
            }
        }
    }
}
