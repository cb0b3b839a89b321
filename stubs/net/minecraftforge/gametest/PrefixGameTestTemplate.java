// Stand-in for Forge's PrefixGameTestTemplate, written from sbw_helldiver's calls.
package net.minecraftforge.gametest;

import java.lang.annotation.*;

/** Whether template names get the class name as a prefix. */
@Retention(RetentionPolicy.RUNTIME) @Target({ElementType.TYPE, ElementType.METHOD})
public @interface PrefixGameTestTemplate {
    boolean value() default true;
}
