package oracle.dbtools.core.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers for streams.
 */
public final class InputOutputStreams {
    private static final InputOutputStreams INSTANCE = new InputOutputStreams();

    private InputOutputStreams() {
    }

    public static InputOutputStreams instance() {
        return INSTANCE;
    }

    /** Reads the stream to its end; the caller closes it. */
    public byte[] asByteArray(InputStream in) throws IOException {
        return in.readAllBytes();
    }
}
