// Stand-in for the X4 server's annotation of the same name: only the members that the adapters use.
package de.lanritro.integration.adapter.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AdapterIcon {
    String icon16();

    String icon24();

    String icon32();

    String icon48();
}
