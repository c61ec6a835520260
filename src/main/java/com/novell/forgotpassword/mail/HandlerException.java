/*
 * Checked exception that carries only a message text.
 */
package com.novell.forgotpassword.mail;

public class HandlerException extends Exception {
    public HandlerException(String message)
        { super(message); }
}
