// Stand-in for the X4 server's date formatter: STRING formats a date as ISO 8601 (UTC).
package de.lanritro.integration.server.license.model;

import java.time.format.DateTimeFormatter;
import java.util.Date;

public enum DateFormatter {
    STRING;

    public String format(Date date) {
        return DateTimeFormatter.ISO_INSTANT.format(date.toInstant());
    }
}
