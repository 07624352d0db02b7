package com.obvinia.android.data;

/**
 * Set by PackageRecorder when a package is new or its file changed.
 */
public class ChangeFlag {
    private boolean set = false;

    /**
     * This is package-private, so only classes in this package can raise the flag. Nothing here
     * clears it.
     */
    void set() {
        set = true;
    }

    public boolean isSet() {
        return set;
    }
}
