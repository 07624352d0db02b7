package com.obvinia.android;

/**
 * One row of the failed-delete list: a file name and whether it is checked.
 */
public class FailedItem {
    private final String name;
    /**
     * Each item starts unchecked, and the adapter shows this flag on the row's checkbox.
     */
    private boolean checked = false;

    public FailedItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
