/*
 * Runs the system ping command with a packet count and waits at most count plus ten seconds. It
 * reads the merged output and parses the summary lines into a PingResult with regular expressions.
 * A start failure, a timeout or output without a packet summary returns the result with error set
 * and success false. Otherwise success means at least one reply came back.
 */
package utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Runs the system ping and reads its summary. */
public class PingUtils {
    /**
     * Matches summaries such as "4 packets transmitted, 3 received, 25% packet loss". The optional
     * "packets " covers both wordings of the received count.
     */
    private static final Pattern PACKETS =
            Pattern.compile("(\\d+) packets transmitted, (\\d+) (?:packets )?received.*?([\\d.]+)% packet loss");
    /**
     * Takes min/avg/max from a line like "min/avg/max/mdev = 1.2/3.4/5.6/0.7 ms", leaving the
     * fourth value uncaptured.
     */
    private static final Pattern RTT = Pattern.compile("= ([\\d.]+)/([\\d.]+)/([\\d.]+)");
    /** Seconds allowed beyond one a packet before the ping is stopped. */
    private static final int EXTRA_WAIT_SECONDS = 10;

    public static PingResult ping(String host, int count) {
        PingResult result = new PingResult(host);
        StringBuilder output = new StringBuilder();
        try {
            Process process = new ProcessBuilder("ping", "-c", String.valueOf(count), host)
                    .redirectErrorStream(true).start();
            // With count 4, the process gets 14 seconds before it is killed.
            if (!process.waitFor(count + EXTRA_WAIT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                result.error = "timed out";
                return result;
            }
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append('\n');
                }
            }
        } catch (Exception e) {
            result.error = e.toString();
            return result;
        }
        Matcher packets = PACKETS.matcher(output);
        if (!packets.find()) {
            result.error = output.toString().trim();
            return result;
        }
        result.transmitted = Integer.parseInt(packets.group(1));
        result.received = Integer.parseInt(packets.group(2));
        result.lossPercent = Double.parseDouble(packets.group(3));
        Matcher rtt = RTT.matcher(output);
        if (rtt.find()) {
            result.minMs = Double.parseDouble(rtt.group(1));
            result.avgMs = Double.parseDouble(rtt.group(2));
            result.maxMs = Double.parseDouble(rtt.group(3));
        }
        result.success = result.received > 0;
        if (!result.success) {
            result.error = "host unreachable";
        }
        return result;
    }
}
