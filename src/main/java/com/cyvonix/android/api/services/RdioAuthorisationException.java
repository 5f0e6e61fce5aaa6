/*
 * Checked exception that the API layer throws when the server answers HTTP 401.
 */
package com.cyvonix.android.api.services;

public class RdioAuthorisationException extends Exception {
    private static final long serialVersionUID = 7581913143598932651L;

    public RdioAuthorisationException(String errorStr) {
        super(errorStr);
    }
    
}
