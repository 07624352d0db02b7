/*
 * Checked exception that carries only a message string.
 */
package com.obvinia.android.service;

public class ServiceException extends Exception {

    public ServiceException(String detailMessage) {
        super(detailMessage);
    }
}
