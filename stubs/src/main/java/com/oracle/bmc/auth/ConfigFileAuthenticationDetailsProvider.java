// Stand-in for the OCI SDK's API-key provider: reads one profile of an OCI config file (INI form)
// and its key file. Nothing is signed or sent: the stand-in clients work on a local store.
package com.oracle.bmc.auth;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigFileAuthenticationDetailsProvider implements BasicAuthenticationDetailsProvider {
    private final Map<String, String> values = new HashMap<>();

    public ConfigFileAuthenticationDetailsProvider(String configFile, String profile) throws IOException {
        String wanted = profile == null ? "DEFAULT" : profile;
        Path path = Paths.get(expand(configFile));
        String section = null;
        boolean found = false;
        for (String line : Files.readAllLines(path)) {
            String l = line.trim();
            if (l.isEmpty() || l.startsWith("#")) {
                continue;
            }
            if (l.startsWith("[") && l.endsWith("]")) {
                section = l.substring(1, l.length() - 1).trim();
                found |= section.equals(wanted);
            } else if (wanted.equals(section) && l.contains("=")) {
                values.put(l.substring(0, l.indexOf('=')).trim(), l.substring(l.indexOf('=') + 1).trim());
            }
        }
        if (!found) {
            throw new IllegalArgumentException("No profile named " + wanted + " exists in the configuration file " + configFile);
        }
        for (String key : List.of("user", "fingerprint", "tenancy", "region", "key_file")) {
            if (!values.containsKey(key)) {
                throw new IllegalArgumentException("The profile " + wanted + " is missing " + key);
            }
        }
        if (!Files.isReadable(Paths.get(getPemFilePath()))) {
            throw new IOException("Cannot read the key file " + getPemFilePath());
        }
    }

    private static String expand(String path) {
        return path.startsWith("~") ? System.getProperty("user.home") + path.substring(1) : path;
    }

    public String getPemFilePath() {
        return expand(values.get("key_file"));
    }
}
