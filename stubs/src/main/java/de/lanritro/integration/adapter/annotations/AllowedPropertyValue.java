// Stand-in for the X4 server's annotation of the same name: one value a parameter may take.
package de.lanritro.integration.adapter.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface AllowedPropertyValue {
    String displayName();

    String value();
}
