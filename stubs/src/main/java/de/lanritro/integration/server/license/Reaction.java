// Stand-in for the X4 server's licence reactions: Log logs the violation and goes on.
package de.lanritro.integration.server.license;

public enum Reaction {
    Log
}
