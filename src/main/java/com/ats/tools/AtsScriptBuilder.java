package com.ats.tools;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds a .ats script from structured data and generates its text.
 * Uses ArrayList&lt;String&gt; for actions in order to preserve original order.
 * Variables use Set to track unique names and prevent duplicates.
 */
public class AtsScriptBuilder {

    /**
     * Insertion-ordered, but output order is fixed by generateScript, not by insertion; keys are
     * lowercased.
     */
    private final Map<String, String> headerFields = new LinkedHashMap<>();
    private final List<String> variables = new ArrayList<>();
    /**
     * Names stay case-sensitive here even though header keys are lowercased.
     */
    private final Set<String> variableNames = new LinkedHashSet<>();
    private final List<String> actions = new ArrayList<>();
    private final List<String> returnDeclarations = new ArrayList<>();
    // raw '[ats-network]' lines, serialized verbatim
    private final List<String> networkDeclarations = new ArrayList<>();

    // ========== HEADER ==========

    public void setHeader(final String key, final String value) {
        headerFields.put(key.toLowerCase(), value);
    }

    public String getHeader(final String key) {
        return headerFields.get(key.toLowerCase());
    }

    // ========== VARIABLES ==========

    /**
     * Add a variable with optional default value.
     * If defaultValue is null or empty → only declares "var -> NAME".
     * If defaultValue is set → "var -> NAME -> defaultValue".
     * Variable names must be unique (case-sensitive).
     */
    public void addVariable(final String name, final String defaultValue) {
        // A duplicate name is dropped silently, keeping the first declaration.
        if (variableNames.add(name)) {
            if (defaultValue != null && !defaultValue.isEmpty()) {
                variables.add("var -> " + name + " -> " + defaultValue);
            } else {
                variables.add("var -> " + name);
            }
        }
    }

    /**
     * Add a variable from raw data parts; every part after the first is appended.
     * Variable names must be unique (case-sensitive).
     * Silently ignores duplicate variable names.
     */
    public void addVariable(final String name, final List<String> dataArray) {
        if (variableNames.add(name)) {
            final StringBuilder sb = new StringBuilder("var");
            // Starts at 1 because element 0 is skipped; the name argument is not written, so the
            // parts must carry it.
            for (int i = 1; i < dataArray.size(); i++) {
                sb.append(" -> ").append(dataArray.get(i).trim());
            }
            variables.add(sb.toString());
        }
    }

    /**
     * Add a variable from a raw ATS line. Ignores duplicate names.
     * Returns true if the variable was successfully added.
     */
    public boolean addVariableRaw(final String name, final String atsLine) {
        if (variableNames.add(name)) {
            variables.add(atsLine);
            return true;
        }
        return false;
    }

    /**
     * Add a variable declaration only if it does not already exist.
     */
    public void addVariableIfAbsent(final String name) {
        addVariable(name, (String) null);
    }

    /**
     * Remove a variable by name, together with its declaration line.
     */
    public boolean removeVariable(final String name) {
        if (variableNames.remove(name)) {
            variables.removeIf(v -> {
                // Matching relies on the name being the second "->" field; lines from
                // addVariableRaw in another shape stay in the list although the name is freed.
                final String[] parts = v.split("->");
                return parts.length >= 2 && parts[1].trim().equals(name);
            });
            return true;
        }
        return false;
    }

    /**
     * Remove all variables.
     */
    public void clearVariables() {
        variableNames.clear();
        variables.clear();
    }

    // ========== RETURN INSTRUCTIONS ==========

    public void addReturn(final String returnLine) {
        returnDeclarations.add(returnLine);
    }

    // ========== ACTIONS ==========

    public void addAction(final String atsLine) {
        actions.add(atsLine);
    }

    /**
     * Remove and return the last action.
     * Returns the removed action, or null if no actions.
     */
    public String undoLastAction() {
        if (actions.isEmpty()) return null;
        return actions.remove(actions.size() - 1);
    }

    /**
     * Edit an action at a specific index.
     * Returns the old value, or null if index out of range.
     */
    public String editAction(final int index, final String newLine) {
        if (index < 0 || index >= actions.size()) return null;
        return actions.set(index, newLine);
    }

    /**
     * Insert an action at a specific index.
     */
    public boolean insertAction(final int index, final String newLine) {
        // index equal to size is allowed here so insertion can append at the end.
        if (index < 0 || index > actions.size()) return false;
        actions.add(index, newLine);
        return true;
    }

    /**
     * Delete an action at a specific index.
     */
    public String deleteAction(final int index) {
        if (index < 0 || index >= actions.size()) return null;
        return actions.remove(index);
    }

    /**
     * Clear all actions.
     */
    public void clearActions() {
        actions.clear();
    }

    /**
     * Get the number of actions.
     */
    public int getActionCount() {
        return actions.size();
    }

    // ========== NETWORK DECLARATIONS ==========

    /** Adds a raw '[ats-network]' declaration line. Duplicates are ignored. */
    public void addNetworkDeclaration(final String atsLine) {
        if (atsLine == null || atsLine.isBlank()) {
            return;
        }
        final String trimmed = atsLine.trim();
        // Duplicates are compared after trimming, so lines that differ only by outer spaces count
        // as one.
        if (!networkDeclarations.contains(trimmed)) {
            networkDeclarations.add(trimmed);
        }
    }

    /** @return the declared '[ats-network]' lines, in insertion order. */
    public List<String> getNetworkDeclarations() {
        return Collections.unmodifiableList(networkDeclarations);
    }

    /** @return the accumulated action lines, in order. */
    public List<String> getActions() {
        return Collections.unmodifiableList(actions);
    }

    // ========== GENERATE SCRIPT ==========

    /**
     * Generate the full .ats script from the builder's current state.
     */
    public String generateScript() {
        final StringBuilder sb = new StringBuilder();

        sb.append("[ats-header]\n");
        // Fixed order of header keys; keys set under other names are never written.
        appendHeaderField(sb, "id");
        appendHeaderField(sb, "author");
        appendHeaderField(sb, "created");
        appendHeaderField(sb, "modified-at");
        appendHeaderField(sb, "modified-by");
        appendHeaderField(sb, "groups");
        appendHeaderField(sb, "description");
        appendHeaderField(sb, "prerequisite");
        appendHeaderField(sb, "external");
        appendHeaderField(sb, "uuid");
        appendHeaderField(sb, "memo");
        appendHeaderField(sb, "pre-processing");
        appendHeaderField(sb, "post-processing");
        sb.append("\n");

        // Return lines go between the header and variables sections with no section tag of their
        // own.
        for (final String ret : returnDeclarations) {
            sb.append(ret).append("\n");
        }

        if (!variables.isEmpty()) {
            sb.append("[ats-variables]\n");
            for (final String v : variables) {
                sb.append(v).append("\n");
            }
            sb.append("\n");
        }

        if (!networkDeclarations.isEmpty()) {
            sb.append("[ats-network]\n");
            for (final String declaration : networkDeclarations) {
                sb.append(declaration).append("\n");
            }
            sb.append("\n");
        }

        sb.append("[ats-actions]\n");
        for (final String action : actions) {
            sb.append(action).append("\n");
        }

        return sb.toString();
    }

    /**
     * Save the generated script to the given path.
     */
    public void saveToFile(final Path path) throws IOException {
        // getParent is null for a bare file name; directories are created only when there is one.
        final Path parent = path.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        Files.writeString(path, generateScript(), StandardCharsets.UTF_8);
    }

    /**
     * Append a header field to the string builder if present.
     */
    private void appendHeaderField(final StringBuilder sb, final String key) {
        final String value = headerFields.get(key);
        if (value != null && !value.isEmpty()) {
            sb.append(key).append(" -> ").append(value).append("\n");
        }
    }
}
