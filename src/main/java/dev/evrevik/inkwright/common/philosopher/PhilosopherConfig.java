/*
 * Defines one server-side boolean config value, lastEquationEnabled (default true), and registers
 * it under its own file name.
 */
package dev.evrevik.inkwright.common.philosopher;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

/**
 * Server-wide switches for the Philosopher's chain.
 */
public final class PhilosopherConfig {

    /**
     * ENABLED must be defined on BUILDER before SPEC is built, because static fields initialise in
     * textual order.
     */
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    public static final ForgeConfigSpec.BooleanValue ENABLED = BUILDER
        .comment("Allow players to raise The Last Equation over villages and earn Philosopher's Stones.")
        .define("lastEquationEnabled", true);

    public static final ForgeConfigSpec SPEC = BUILDER.build();

    private PhilosopherConfig() {
    }

    public static void register() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, SPEC, "inkwright-philosopher.toml");
    }
}
