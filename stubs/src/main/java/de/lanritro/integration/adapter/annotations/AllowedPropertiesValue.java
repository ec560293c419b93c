// Stand-in for the X4 server's annotation of the same name: the values a parameter may take.
package de.lanritro.integration.adapter.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AllowedPropertiesValue {
    AllowedPropertyValue[] value();
}
