/*
 * Stand-in for unlimited.fc.client.api.FCClient (FileCatalyst's client API, which no package registry
 * serves; the FileCatalyst server it talks to is not here): a client that keeps its settings and is never connected; connect fails because no FileCatalyst server is behind it.
 */
package unlimited.fc.client.api;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class FCClient {

    private final String host;
    private final int port;
    private final Map<String, Object> settings = new LinkedHashMap<>();

    public FCClient(String host) {
        this(host, -1);
    }

    public FCClient(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void setUseSSL(boolean useSSL) {
        settings.put("useSSL", useSSL);
    }

    public void initializeNoUserLogs() {
        settings.put("userLogs", false);
    }

    public void setConnectTimeout(int millis) {
        settings.put("connectTimeout", millis);
    }

    public void setMode(int mode) {
        settings.put("mode", mode);
    }

    public void setCongestionControlEnabled(boolean enabled) {
        settings.put("congestionControl", enabled);
    }

    public void setCongCtrlStrategy(int strategy) {
        settings.put("congestionStrategy", strategy);
    }

    public int getTargetRate() {
        return (Integer) settings.getOrDefault("targetRate", 0);
    }

    public void setStartRate(int rate) {
        settings.put("startRate", rate);
    }

    public void setCongestionControlAggression(int aggression) {
        settings.put("congestionAggression", aggression);
    }

    public void setAutoResume(boolean autoResume) {
        settings.put("autoResume", autoResume);
    }

    public void setVerifyIntegrity(boolean verify) {
        settings.put("verifyIntegrity", verify);
    }

    public void setVerifyMode(int mode) {
        settings.put("verifyMode", mode);
    }

    public void setMaintainLastModified(boolean maintain) {
        settings.put("maintainLastModified", maintain);
    }

    public void setMaintainPermissions(boolean maintain) {
        settings.put("maintainPermissions", maintain);
    }

    public void setTransferWithTempName(boolean tempName, int position) {
        settings.put("tempName", tempName);
        settings.put("tempNamePosition", position);
    }

    public boolean isCurrentStateConnected() {
        return false;
    }

    public boolean connected() {
        return false;
    }

    public void connect() throws IOException {
        throw new IOException("No FileCatalyst server behind this stand-in: cannot connect to " + host
                + (port != -1 ? ":" + port : ""));
    }

    public void login(String username, String password) throws IOException {
        throw notConnected();
    }

    public void disconnect() {
    }

    public boolean exists(String path) throws IOException {
        throw notConnected();
    }

    public void cd(String path) throws IOException {
        throw notConnected();
    }

    public FileListData list() throws IOException {
        throw notConnected();
    }

    public void mkdir(String path) {
        throw new UncheckedIOException(notConnected());
    }

    public TransferHook upload(File file, String destination) throws IOException {
        throw notConnected();
    }

    private IOException notConnected() {
        return new IOException("Not connected to " + host);
    }
}
