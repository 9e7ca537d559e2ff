// Small replacement of an outside library (Artifactory common API), written from this module's callers.
package org.artifactory.common.status;

import org.slf4j.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records the messages of a long operation (info, debug, warnings, errors) in order, and logs each one as it comes
 * unless logging is turned off. Errors and warnings carry an HTTP status: 500 unless given.
 */
public class MutableStatusHolder {
    public static final int CODE_OK = 200;
    public static final int CODE_INTERNAL_ERROR = 500;

    private final List<StatusEntry> entries = new CopyOnWriteArrayList<>();
    private volatile boolean activateLogging = true;

    /** Records an info message. */
    public void status(String message, Logger log) {
        add(new StatusEntry(StatusEntryLevel.INFO, message, CODE_OK, null), log);
    }

    /** Records a debug message. */
    public void debug(String message, Logger log) {
        add(new StatusEntry(StatusEntryLevel.DEBUG, message, CODE_OK, null), log);
    }

    /** Records a warning with status 500. */
    public void warn(String message, Logger log) {
        warn(message, CODE_INTERNAL_ERROR, log);
    }

    /** Records a warning with the given status. */
    public void warn(String message, int statusCode, Logger log) {
        add(new StatusEntry(StatusEntryLevel.WARNING, message, statusCode, null), log);
    }

    /** Records an error with status 500; the cause may be null. */
    public void error(String message, Throwable cause, Logger log) {
        add(new StatusEntry(StatusEntryLevel.ERROR, message, CODE_INTERNAL_ERROR, cause), log);
    }

    /** Off: later entries are recorded but not logged. */
    public void setActivateLogging(boolean activateLogging) {
        this.activateLogging = activateLogging;
    }

    public boolean isError() {
        return entries.stream().anyMatch(e -> e.getLevel() == StatusEntryLevel.ERROR);
    }

    public boolean isWarning() {
        return entries.stream().anyMatch(e -> e.getLevel() == StatusEntryLevel.WARNING);
    }

    /** @return the most recent error, or null */
    public StatusEntry getLastError() {
        List<StatusEntry> errors = getErrors();
        return errors.isEmpty() ? null : errors.getLast();
    }

    /** @return the errors in the order they came */
    public List<StatusEntry> getErrors() {
        return byLevel(StatusEntryLevel.ERROR);
    }

    /** @return all entries in the order they came */
    public Iterable<StatusEntry> getEntries() {
        return List.copyOf(entries);
    }

    /** @return the error with the highest status, or null when there is none */
    public StatusEntry getMostImportantErrorStatusCode() {
        return highestStatus(byLevel(StatusEntryLevel.ERROR));
    }

    /** @return the warning with the highest status, or null when there is none */
    public StatusEntry getMostImportantWarningsStatusCode() {
        return highestStatus(byLevel(StatusEntryLevel.WARNING));
    }

    private List<StatusEntry> byLevel(StatusEntryLevel level) {
        List<StatusEntry> result = new ArrayList<>();
        for (StatusEntry entry : entries) {
            if (entry.getLevel() == level) {
                result.add(entry);
            }
        }
        return result;
    }

    private static StatusEntry highestStatus(List<StatusEntry> list) {
        StatusEntry highest = null;
        for (StatusEntry entry : list) {
            if (highest == null || entry.getStatusCode() > highest.getStatusCode()) {
                highest = entry;
            }
        }
        return highest;
    }

    private void add(StatusEntry entry, Logger log) {
        entries.add(entry);
        if (!activateLogging || log == null) {
            return;
        }
        String message = entry.getMessage();
        switch (entry.getLevel()) {
            case DEBUG -> log.debug(message);
            case INFO -> log.info(message);
            case WARNING -> log.warn(message);
            case ERROR -> {
                if (entry.getException() != null) {
                    log.error(message, entry.getException());
                } else {
                    log.error(message);
                }
            }
        }
    }
}
