// Stand-in for the X4 server's licence annotation: the host checks the licence before a step runs.
package de.lanritro.integration.server.license;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RequiresLicense {
    Reaction violationReaction();
}
