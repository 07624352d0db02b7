/*
 * Snapshot of one scan detection, copied field by field from a MalwareScanner's current state by
 * from(). Outside this package that factory is the only way to build one, since the constructor is
 * package-private. Its getters expose the copied values, and toString joins category, name and
 * description.
 */
package com.obvinia.android;

public class ThreatInfo {
    private String category = "";
    private String description = "";
    private boolean active = false;
    private boolean detected = false;
    private int flags = 0;
    private String id = "";
    private int level = 0;
    private String location = "";
    private String name = "";
    private long timestamp = 0;
    private int type = 0;
    private String typeName = "";

    ThreatInfo() {
    }

    public static ThreatInfo from(MalwareScanner malwareScanner) {
        ThreatInfo threatInfo = new ThreatInfo();
        threatInfo.id = malwareScanner.getPackageName();
        // timestamp, level, flags and active keep their defaults.
        threatInfo.timestamp = 0;
        // category and name both take the current file path, so toString prints it twice: with
        // file /x.apk and detection D the result is "/x.apk/x.apk: D".
        threatInfo.category = malwareScanner.getCurrentFile();
        threatInfo.type = malwareScanner.getDetectionType();
        // Derived from type, so detected and type can never disagree.
        threatInfo.detected = threatInfo.type != 0;
        threatInfo.name = malwareScanner.getCurrentFile();
        threatInfo.description = malwareScanner.getDetectionName();
        threatInfo.typeName = AMService.getCategoryName(threatInfo.type);
        threatInfo.location = malwareScanner.getPackageLabel();
        return threatInfo;
    }

    public String getName() {
        return this.name;
    }

    public String getId() {
        return this.id;
    }

    public String getDescription() {
        return this.description;
    }

    public int getType() {
        return this.type;
    }

    public String getTypeName() {
        return this.typeName;
    }

    public String getLocation() {
        return this.location;
    }

    public String getCategory() {
        return this.category;
    }

    public boolean isDetected() {
        return this.detected;
    }

    @Override
    public String toString() {
        return String.format("%s%s: %s", new Object[]{this.category, this.name, this.description});
    }
}
