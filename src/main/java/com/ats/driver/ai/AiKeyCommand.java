package com.ats.driver.ai;

import com.ats.tools.OperatingSystem;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Fetches the API key from an operator-configured command: any command that
 * prints a key on its standard output. ATS only carries the command line.
 *
 * <p>What gets cached here is the KEY that came back, never how it was obtained.
 * A minted token expires, so the command is re-run a few minutes early
 * and its output cached in between — without that, every AI call would re-run
 * the command.</p>
 */
final class AiKeyCommand {

    /** Time allotted to a mint. */
    private static final long TIMEOUT_S = 60;
    /** Re-mint this long before the token's own expiry, never mid-request. */
    private static final long MARGIN_MS = 2 * 60_000;
    /** Validity assumed when the output is an opaque token rather than a JWT. */
    private static final long OPAQUE_TOKEN_MS = 5 * 60_000;

    private final String command;
    private String token;
    private long expiry;

    AiKeyCommand(String command) {
        this.command = command.trim();
    }

    String command() {
        return command;
    }

    /** The current key, re-minted first when the cached one is about to expire. */
    synchronized String token() throws AiProviderException {
        // The cached key is reused only while more than two minutes are left before expiry.
        if (token != null && System.currentTimeMillis() + MARGIN_MS < expiry) return token;
        token = run();
        long exp = jwtExpiry(token);
        // An opaque token gets expiry = now + 5 min + 2 min, so after the margin is taken off it
        // is reused for 5 minutes.
        expiry = exp > 0 ? exp : System.currentTimeMillis() + OPAQUE_TOKEN_MS + MARGIN_MS;
        return token;
    }

    /** Drops the cached key so the next call re-mints. */
    synchronized void forget() {
        // Only the token is cleared; the stale expiry does not matter because a null token always
        // re-mints.
        token = null;
    }

    private String run() throws AiProviderException {
        ProcessBuilder builder = OperatingSystem.isWindows()
                ? new ProcessBuilder("cmd.exe", "/c", command)
                : new ProcessBuilder("sh", "-c", command);
        Process process;
        try {
            process = builder.start();
        } catch (IOException e) {
            throw new AiProviderException("API key command could not start (" + command + "): " + e.getMessage(), e);
        }
        try {
            // No stdin: a command that opens a prompt must fail now rather than
            // wait for input until the timeout.
            process.getOutputStream().close();
            // Stderr is drained in parallel so a command filling its error pipe cannot block while
            // stdout is read.
            CompletableFuture<String> err = CompletableFuture.supplyAsync(() ->
                    read(process.getErrorStream()));
            // Stdout is also read in parallel, so the 60 s timeout applies even while the output
            // stays open.
            CompletableFuture<String> out = CompletableFuture.supplyAsync(() ->
                    read(process.getInputStream()));
            if (!process.waitFor(TIMEOUT_S, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new AiProviderException("API key command did not finish within "
                        + TIMEOUT_S + " s: " + command);
            }
            if (process.exitValue() != 0) {
                throw new AiProviderException("API key command failed with exit code "
                        + process.exitValue() + " (" + command + "): " + err.join().trim());
            }
            String key = lastLine(out.join());
            if (key.isEmpty()) {
                throw new AiProviderException("API key command printed nothing: " + command);
            }
            return key;
        } catch (IOException e) {
            throw new AiProviderException("API key command failed (" + command + "): " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers up the stack can still see it.
            Thread.currentThread().interrupt();
            process.destroyForcibly();
            throw new AiProviderException("API key command interrupted", e);
        }
    }

    private static String read(InputStream in) {
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A read failure yields an empty string, which run reports as a command that printed
            // nothing.
            return "";
        }
    }

    /** Some CLIs print a progress line ahead of the key; only the last line is the key. */
    static String lastLine(String out) {
        // Empty or whitespace-only output strips to an empty string and gives an empty key.
        String[] lines = out.strip().split("\\R");
        return lines.length == 0 ? "" : lines[lines.length - 1].trim();
    }

    /** The {@code exp} claim of a JWT, in epoch millis; 0 when the token is not a JWT. */
    static long jwtExpiry(String token) {
        String[] parts = token.split("\\.");
        // Only a three-part dotted token is read as a JWT; anything else counts as opaque.
        if (parts.length != 3) return 0;
        try {
            String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            JsonElement json = JsonParser.parseString(payload);
            if (!(json instanceof JsonObject o) || !o.has("exp")
                    || !o.get("exp").isJsonPrimitive()) return 0;
            // The exp claim is in seconds; for example 1700000000 becomes 1700000000000 ms.
            return o.get("exp").getAsLong() * 1000L;
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
