// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.LevelSettings: only what Inkwright uses; not the real class.
package net.minecraft.world.level;

import net.minecraft.world.Difficulty;

public class LevelSettings {
    private final String levelName;
    private final GameType gameType;
    /**
     * Stored but never read back: unlike the game's class, this stub has no getter for hardcore or
     * allowCommands.
     */
    private final boolean hardcore;
    private final Difficulty difficulty;
    private final boolean allowCommands;
    private final GameRules gameRules;
    private final WorldDataConfiguration dataConfiguration;

    public LevelSettings(String levelName, GameType gameType, boolean hardcore, Difficulty difficulty, boolean allowCommands,
                         GameRules gameRules, WorldDataConfiguration dataConfiguration) {
        this.levelName = levelName;
        this.gameType = gameType;
        this.hardcore = hardcore;
        this.difficulty = difficulty;
        this.allowCommands = allowCommands;
        this.gameRules = gameRules;
        this.dataConfiguration = dataConfiguration;
    }

    public String levelName() {
        return levelName;
    }

    public GameType gameType() {
        return gameType;
    }

    public Difficulty difficulty() {
        return difficulty;
    }

    public GameRules gameRules() {
        return gameRules;
    }
}
