// Stand-in for Minecraft 1.20.1's net.minecraft.gametest.framework.GameTest: only what Inkwright uses; not the real class.
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GameTest {
    /** timeoutTicks */
    int m_177042_() default 100;

    /** batch */
    String m_177043_() default "defaultBatch";

    /** template */
    String m_177046_() default "";
}
