// Stand-in for Forge's Cancelable, written from sbw_helldiver's calls.
package net.minecraftforge.eventbus.api;

import java.lang.annotation.*;

@Inherited @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE)
public @interface Cancelable {}
