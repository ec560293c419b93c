// Stand-in for the X4 server's annotation of the same name: marks a configuration field that the host fills.
package de.lanritro.integration.adapter.annotations;

import de.lanritro.integration.adapter.core.AdapterParameterDataType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AdapterParameter {
    AdapterParameterDataType dataType();

    String displayName();

    String description();

    boolean optional();

    String defaultValue() default "";
}
