// Stand-in for Forge's GameTestHolder, written from sbw_helldiver's calls.
package net.minecraftforge.gametest;

import java.lang.annotation.*;

/** Marks a class whose @GameTest methods belong to the given namespace. */
@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE)
public @interface GameTestHolder {
    String value() default "minecraft";
}
