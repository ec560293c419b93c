// Stand-in for the X4 server's exception of the same name.
package de.lanritro.integration.adapter.core;

public class AdapterException extends Exception {
    public AdapterException(String message) {
        super(message);
    }
}
