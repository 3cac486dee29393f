package oracle.dbtools.extension.rcv.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

/**
 * Whether a file is readable and writable by its owner only (mode 600), and making it so.
 */
public final class FilePermissions {
    private static final Set<PosixFilePermission> MODE_600 = PosixFilePermissions.fromString("rw-------");

    private FilePermissions() {
    }

    public static boolean is600(String file) throws IOException {
        return Files.getPosixFilePermissions(Paths.get(file)).equals(MODE_600);
    }

    public static void set600(String file) throws IOException {
        Files.setPosixFilePermissions(Paths.get(file), MODE_600);
    }
}
