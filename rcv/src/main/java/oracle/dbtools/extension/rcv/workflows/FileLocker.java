/*
 * Serializes work across processes by holding an exclusive lock on a file while a task runs.
 * execute creates the file and its folder when needed, then polls tryLock every half second until
 * the deadline. It runs the task and releases the lock even when the task throws; the channel
 * closes afterwards. A timeout, an I/O error or an interruption each become Result.lockError.
 */
package oracle.dbtools.extension.rcv.workflows;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.function.Supplier;

import oracle.dbtools.extension.rcv.utils.Utils;

/**
 * Runs a task while holding an exclusive lock on a file, waiting up to the timeout (seconds) for
 * another holder to let it go.
 */
public class FileLocker {
    private final String file;
    private final int timeout;

    public FileLocker(String file, int timeout) {
        this.file = file;
        this.timeout = timeout;
    }

    public <T> T execute(Supplier<T> task) {
        Utils.createParentDirectoryForFile(file);
        Path path = Paths.get(file);
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
            // The long multiplier keeps large timeouts from overflowing int; a timeout of 0 allows
            // a single try.
            long deadline = System.currentTimeMillis() + timeout * 1000L;
            FileLock lock = null;
            while (lock == null) {
                try {
                    lock = channel.tryLock();
                } catch (OverlappingFileLockException e) {
                    lock = null;
                }
                if (lock == null) {
                    if (System.currentTimeMillis() >= deadline) {
                        throw Result.lockError(file, null);
                    }
                    Thread.sleep(500);
                }
            }
            try {
                return task.get();
            } finally {
                lock.release();
            }
        } catch (IOException e) {
            throw Result.lockError(file, e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before failing.
            Thread.currentThread().interrupt();
            throw Result.lockError(file, e);
        }
    }
}
