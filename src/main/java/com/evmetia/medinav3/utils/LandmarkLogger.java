/*
 * Collects a landmark debugging report in memory and stores it as one text in its own
 * SharedPreferences file. Log lines are tagged with the current Method and a Priority and echoed
 * to Logcat. Per-node facts merge into one Node entry per id. save formats the three collections
 * into sections, and getSavedReport reads that text back without an instance.
 */
package com.evmetia.medinav3.utils;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Records how landmarks were evaluated and shown during a route: log lines per method, the nodes
 * displayed (voiced, instruction, thumbnail) and the candidate landmarks. save() keeps the report
 * for LandmarkReportActivity; clear() drops it.
 */
public class LandmarkLogger {
    private static final String PREFERENCES_NAME = "landmark_logger";
    private static final String REPORT_KEY = "landmark_report";

    public enum Method {
        findLandmarksInStep, isNodeOnDirection, isNodeOnThreshold, isLandmarkInTheMiddle,
        landmarkDisplayIfNeeded2, landmarkSetUpArrow, landmarkHide2
    }

    public enum Priority {
        LOW, MEDIUM, HIGH
    }

    private static class Node {
        boolean subNode;
        boolean voiced;
        String instruction;
        String thumbnail;
    }

    private final String tag;
    /**
     * Stays null until setMethod is called, and log then writes "null" in the method slot.
     */
    private Method method;
    private final List<String> lines = new ArrayList<>();
    /**
     * Insertion-ordered maps, so the report lists nodes and landmarks in the order they were first
     * recorded.
     */
    private final Map<String, Node> displayedNodes = new LinkedHashMap<>();
    private final Map<String, Double> candidateLandmarks = new LinkedHashMap<>();

    public LandmarkLogger(String tag) {
        this.tag = tag;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public void log(String message) {
        log(message, Priority.MEDIUM);
    }

    public void log(String message, Priority priority) {
        // For example, method isNodeOnDirection, priority HIGH and message "x" give
        // "isNodeOnDirection [HIGH] x".
        String line = String.format(Locale.US, "%s [%s] %s", method, priority, message);
        lines.add(line);
        Log.d(tag, line);
    }

    public void addDisplayedNode(String nodeId, boolean isSubNode) {
        node(nodeId).subNode = isSubNode;
    }

    public void addCandidateLandmark(String landmarkId, double distanceFromStart) {
        // A repeated id overwrites the distance but keeps its first position in the order.
        candidateLandmarks.put(landmarkId, distanceFromStart);
    }

    public void markNodeAsVoiced(String nodeId) {
        // node() creates the entry on first use, so this and the instruction and thumbnail setters
        // also add a displayed node, with subNode false, even without addDisplayedNode.
        node(nodeId).voiced = true;
    }

    public void setNodeInstruction(String nodeId, String instruction) {
        node(nodeId).instruction = instruction;
    }

    public void setNodeThumbnail(String nodeId, String thumbnailUrl) {
        node(nodeId).thumbnail = thumbnailUrl;
    }

    /**
     * A report can be opened only when something was recorded.
     */
    public boolean isLaunchValid() {
        return !lines.isEmpty() || !displayedNodes.isEmpty() || !candidateLandmarks.isEmpty();
    }

    public void save(Context context) {
        StringBuilder report = new StringBuilder("Displayed nodes:\n");
        for (Map.Entry<String, Node> entry : displayedNodes.entrySet()) {
            Node node = entry.getValue();
            // An unset instruction or thumbnail prints as "null", and %b prints true or false.
            report.append(String.format(Locale.US, "%s%s, voiced: %b, instruction: %s, thumbnail: %s\n",
                    entry.getKey(), node.subNode ? " (sub-node)" : "", node.voiced, node.instruction, node.thumbnail));
        }
        report.append("\nCandidate landmarks:\n");
        for (Map.Entry<String, Double> entry : candidateLandmarks.entrySet()) {
            // The distance is rounded to two decimals, so 3.14159 prints as 3.14.
            report.append(String.format(Locale.US, "%s, distance from start: %.2f\n", entry.getKey(), entry.getValue()));
        }
        report.append("\nLog:\n");
        for (String line : lines) {
            report.append(line).append('\n');
        }
        // Overwrites any earlier report. apply writes asynchronously, and the in-memory data
        // stays, so later saves include it again.
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(REPORT_KEY, report.toString()).apply();
    }

    public void clear(Context context) {
        lines.clear();
        displayedNodes.clear();
        candidateLandmarks.clear();
        // Also removes the stored report, so getSavedReport returns empty text afterwards.
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().remove(REPORT_KEY).apply();
    }

    /**
     * The report last saved, or an empty text.
     */
    public static String getSavedReport(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(REPORT_KEY, "");
    }

    private Node node(String nodeId) {
        Node node = displayedNodes.get(nodeId);
        if (node == null) {
            node = new Node();
            displayedNodes.put(nodeId, node);
        }
        return node;
    }
}
