/*
 * Holds one Vantage server's address, port, workflow-name filters, job name prefix and path
 * mappings, and turns them into REST URLs and workflow filter decisions. A filter is a list of
 * wildcard patterns separated by "|". toRegex converts the filter, and the matcher methods split
 * it on "|" and test the trimmed, lower-cased workflow name against each part. VantageService
 * fills the path map after construction and reads it when it maps local paths.
 */
package de.lanteno.media.components.telestream;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Map;

public class VantageConnection {

    private final String serverAddress;
    private final String serverPort;
    private final String workflowAcceptFilter;
    private final String workflowRejectFilter;
    private final String jobNamePrefix;
    /**
     * Mutable and handed out as is by getPathMappings, so callers fill or change it in place
     * rather than through the constructor.
     */
    private final Map<String, String> pathMappings = Maps.newHashMap();

    /**
     * With no filters, matchesFilters passes every workflow, and the job name prefix stays null.
     */
    public VantageConnection(String serverAddress, String serverPort) {
        this(serverAddress, serverPort, null, null, null);
    }

    public VantageConnection(String serverAddress, String serverPort, String workflowAcceptFilter, String workflowRejectFilter, String jobNamePrefix) {
        this.serverAddress = serverAddress;
        this.serverPort = serverPort;
        this.workflowAcceptFilter = workflowAcceptFilter;
        this.workflowRejectFilter = workflowRejectFilter;
        this.jobNamePrefix = jobNamePrefix;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public Map<String, String> getPathMappings() {
        return pathMappings;
    }

    String buildUrl(String relativePath) {
        return String.format("http://%s:%s/Rest/%s", serverAddress, serverPort, relativePath);
    }

    /**
     * An empty or null accept filter lets every name through, and the reject filter is then ANDed
     * on top; e.g. accept "news*" with reject "*test*" accepts "News Daily" but rejects "News
     * Test".
     */
    boolean matchesFilters(VantageWorkflow workflow) {
        boolean matches = true;
        if (!Strings.isNullOrEmpty(workflowAcceptFilter)) {
            matches = matchesAnyPattern(workflow.getName(), toRegex(workflowAcceptFilter));
        }
        if (!Strings.isNullOrEmpty(workflowRejectFilter)) {
            matches &= matchesNoPattern(workflow.getName(), toRegex(workflowRejectFilter));
        }
        return matches;
    }

    private boolean matchesAnyPattern(String name, String pattern) {
        // String.matches needs the whole name to match one part; spaces around "|" in the filter
        // stay in that part, while the name itself is trimmed.
        return Arrays.stream(pattern.split("\\|")).anyMatch(name.trim().toLowerCase()::matches);
    }

    private boolean matchesNoPattern(String name, String pattern) {
        return Arrays.stream(pattern.split("\\|")).noneMatch(name.trim().toLowerCase()::matches);
    }

    // Turns a wildcard filter (* and ?) into a lower-case regular expression
    private String toRegex(String pattern) {
        // Dots are escaped before "*" becomes ".*", or the dots added for wildcards would be
        // escaped too; "*.mov" becomes ".*\.mov".
        return pattern.toLowerCase().replaceAll("\\.", "\\\\.").replaceAll("\\*", ".*").replaceAll("\\?", ".");
    }

    String getJobNamePrefix() {
        return jobNamePrefix;
    }

}
