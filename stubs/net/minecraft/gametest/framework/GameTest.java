// Stand-in for Minecraft's GameTest annotation, written from sbw_helldiver's calls. The mod writes
// its elements under both their SRG and their Mojang names, so both sets are declared.
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GameTest {
    int timeoutTicks() default 100;
    int m_177042_() default 100;
    String batch() default "defaultBatch";
    String m_177043_() default "defaultBatch";
    String template() default "";
    String m_177046_() default "";
    /** Forge: namespace of the structure template. */
    String templateNamespace() default "";
}
