package com.obvinia.android;

/**
 * What a scan run covers and which engine and definitions ran it.
 */
public class ScanRequest {
    private final String label;
    private final String path;
    private final String engineVersion;
    private final String definitionsVersion;

    /**
     * No argument is checked, so any of the four may be null, and the getters return it exactly as
     * given.
     */
    public ScanRequest(String label, String path, String engineVersion, String definitionsVersion) {
        this.label = label;
        this.path = path;
        this.engineVersion = engineVersion;
        this.definitionsVersion = definitionsVersion;
    }

    public String getLabel() {
        return label;
    }

    public String getPath() {
        return path;
    }

    public String getEngineVersion() {
        return engineVersion;
    }

    public String getDefinitionsVersion() {
        return definitionsVersion;
    }
}
