/*
 * Two tracker environments, each pairing a project id with a write key, which callers read through
 * the getters.
 */
package com.fenravio.library;

/**
 * Keen projects the tracker writes to. The project ids and write keys belong to the owner's Keen
 * account and are not in the source: while they are empty, TrackerHelper sets no project and the
 * client drops the events.
 */
public enum TrackerEnv {
    Dev("", ""),
    Prod("", "");

    /**
     * Both values are set once per constant; the getters are the only way to read them.
     */
    private final String project;
    private final String writeKey;

    TrackerEnv(String project, String writeKey) {
        this.project = project;
        this.writeKey = writeKey;
    }

    public String getProject() {
        return project;
    }

    public String getWriteKey() {
        return writeKey;
    }
}
