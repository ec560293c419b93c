// Stand-in for the X4 server's step status: 1 success (the start), 0 nothing to do, -1 error.
package de.lanritro.integration.adapter.core;

public class Status {
    public static final int SUCCESS = 1;
    public static final int ERROR = -1;

    private int value = SUCCESS;

    public void setError() {
        value = ERROR;
    }

    public void setStatus(int value) {
        this.value = value;
    }

    public int getStatus() {
        return value;
    }
}
