package org.ralrabex.shield.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Runs one shell command, through su when asRoot.
 */
public class ShellUtils {

    /**
     * Returns what the command printed (output and errors); "" when it could not run.
     */
    public static String runCommand(String cmd, boolean asRoot) {
        try {
            Process process = new ProcessBuilder(asRoot ? "su" : "sh", "-c", cmd).redirectErrorStream(true).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            process.waitFor();
            return out.toString("UTF-8");
        } catch (Exception e) {
            LogHelper.logWarn("shieldx_shell", "runCommand: " + e);
            return "";
        }
    }
}
