package com.obvinia.android;

/**
 * Thread named "t" plus its index, e.g. index 3 gives "t3".
 */
public class WorkerThread extends Thread {
    private int id;

    WorkerThread(Runnable r, int i) {
        super(r, "t" + i);
        this.id = i;
    }

    public int getIndex() {
        return id;
    }
}
