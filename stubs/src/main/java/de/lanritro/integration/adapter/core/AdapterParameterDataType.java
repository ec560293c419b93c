// Stand-in for the X4 server's enum of the same name: how the host's editor shows a parameter.
package de.lanritro.integration.adapter.core;

public enum AdapterParameterDataType {
    STRING, PASSWORD, ARRAY, INTEGER, BOOLEAN
}
