package utils;

/** What one ping run found; sent to Dart as JSON. */
public class PingResult {
    public String host;
    public boolean success;
    public int transmitted;
    public int received;
    public double lossPercent = 100;
    public double minMs;
    public double avgMs;
    public double maxMs;
    public String error;

    public PingResult(String host) {
        this.host = host;
    }
}
