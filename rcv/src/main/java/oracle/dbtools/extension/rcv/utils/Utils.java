/*
 * Shared helpers of the rcv commands: the JSON mapper for their files, password prompting and
 * generation, and creating a file's parent folder. Passwords are handled as char arrays
 * throughout. promptAndConfirmPassword reads twice through readPassword, which uses the console
 * when there is one and otherwise the shell's buffered input or standard input. Failures come back
 * as FleetAgentException built by Result.
 */
package oracle.dbtools.extension.rcv.utils;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Arrays;

import oracle.dbtools.extension.rcv.workflows.Result;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public final class Utils {
    /** Reads and writes the rcv JSON files through their fields. */
    public static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .enable(SerializationFeature.INDENT_OUTPUT);

    /**
     * The four character classes leave out I, O, l, o, 0 and 1.
     */
    private static final String UPPER = "ABCDEFGHJKLMNPQRSTUVWXYZ";
    private static final String LOWER = "abcdefghijkmnpqrstuvwxyz";
    private static final String DIGITS = "23456789";
    private static final String SPECIAL = "#_";
    /**
     * One shared generator serves every generated password.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private Utils() {
    }

    /** Asks for a password twice (on the console, else on the shell's input); both must match. */
    public static char[] promptAndConfirmPassword(String prompt, String confirmPrompt) {
        char[] first = readPassword(prompt);
        char[] second = readPassword(confirmPrompt);
        // The check fails on a null first read (end of input or a read error), on an empty one,
        // and on any difference from the second read, including a null second read.
        if (first == null || first.length == 0 || !Arrays.equals(first, second)) {
            throw Result.invalidOptionException("The passwords are empty or do not match.");
        }
        return first;
    }

    private static char[] readPassword(String prompt) {
        Console console = System.console();
        if (console != null) {
            // The console reads without echo and returns null at end of input.
            return console.readPassword("%s ", prompt);
        }
        System.out.print(prompt + " ");
        System.out.flush();
        // With no terminal, the next line of the shell's own input, which its reader has buffered
        ScriptRunnerContext ctx = ScriptRunnerContext.getCurrentContext();
        // The shell's reader is used when it is registered, so that this read does not miss lines
        // the reader has already buffered from System.in.
        BufferedReader shellInput = ctx == null ? null : ctx.getService(BufferedReader.class);
        StringBuilder sb = new StringBuilder();
        try {
            if (shellInput != null) {
                String line = shellInput.readLine();
                System.out.println();
                // End of input gives null, which the caller rejects.
                return line == null ? null : line.toCharArray();
            }
            int c;
            // Reads byte by byte up to a newline or end of input, dropping carriage returns so
            // that CRLF line ends give the same text as LF.
            while ((c = System.in.read()) != -1 && c != '\n') {
                if (c != '\r') {
                    sb.append((char) c);
                }
            }
        } catch (IOException e) {
            // A read error gives null, which the caller rejects.
            return null;
        }
        System.out.println();
        return sb.toString().toCharArray();
    }

    /** A password of the given length (at least 4) with upper and lower case letters, digits and # or _. */
    public static char[] generateRandomPassword(int length) {
        String all = UPPER + LOWER + DIGITS + SPECIAL;
        char[] password = new char[length];
        String[] classes = {UPPER, LOWER, DIGITS, SPECIAL};
        for (int i = 0; i < length; i++) {
            // The first four characters each take one from a class in turn, so any length of 4 or
            // more holds every class; the remaining characters draw from all of them.
            String from = i < classes.length ? classes[i] : all;
            password[i] = from.charAt(RANDOM.nextInt(from.length()));
        }
        // keep a letter first, shuffle the rest
        for (int i = length - 1; i > 1; i--) {
            int j = 1 + RANDOM.nextInt(i);
            char t = password[i];
            password[i] = password[j];
            password[j] = t;
        }
        return password;
    }

    public static void createParentDirectoryForFile(String file) {
        // The path is made absolute first so that a bare file name still has a parent, the working
        // folder.
        Path parent = Paths.get(file).toAbsolutePath().getParent();
        if (parent != null && !Files.exists(parent)) {
            try {
                Files.createDirectories(parent);
            } catch (IOException e) {
                throw Result.directoryCreationError(parent.toString(), e);
            }
        }
    }
}
