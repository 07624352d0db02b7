/*
 * Thread whose name is "t" plus its index, for example "t3", and which keeps that index for
 * getIndex.
 */
package com.obvinia.android;

public class WorkerThread extends Thread {
    private int index;

    WorkerThread(Runnable target, int index) {
        super(target, "t" + index);
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
