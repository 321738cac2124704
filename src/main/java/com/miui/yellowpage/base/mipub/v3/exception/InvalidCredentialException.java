package com.miui.yellowpage.base.mipub.v3.exception;

/** The account gave no valid credential (service token) for a service. */
public class InvalidCredentialException extends Exception {
    public InvalidCredentialException(String message) {
        super(message);
    }
}
