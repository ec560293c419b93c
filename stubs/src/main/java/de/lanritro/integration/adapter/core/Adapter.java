// Stand-in for the X4 server's adapter interface: what the host calls on a loaded adapter.
package de.lanritro.integration.adapter.core;

public interface Adapter {
    void init(Status status, long actionId) throws AdapterException;

    Object getConfigurationBean();

    void cleanup() throws AdapterException;
}
