// Stand-in for Minecraft 1.20.1's net.minecraft.commands.arguments.selector.EntitySelector: only what Inkwright uses; not the real class.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * A parsed target: @s, @p, @r, @a, @e (players only in the stand-in), a player name or an entity UUID. No
 * [filters].
 */
public class EntitySelector {
    public static final SimpleCommandExceptionType NO_ENTITIES = new SimpleCommandExceptionType(new LiteralMessage("No entity was found"));
    public static final SimpleCommandExceptionType NO_PLAYERS = new SimpleCommandExceptionType(new LiteralMessage("No player was found"));

    public enum Kind { SELF, NEAREST_PLAYER, RANDOM_PLAYER, ALL_PLAYERS, ALL_ENTITIES, NAME, UUID }

    private final Kind kind;
    private final String name;
    private final UUID uuid;

    public EntitySelector(Kind kind, String name, UUID uuid) {
        this.kind = kind;
        this.name = name;
        this.uuid = uuid;
    }

    public Kind kind() {
        return kind;
    }

    /** Every entity the selector stands for, seen from the source. */
    public List<Entity> findEntities(CommandSourceStack source) {
        List<Entity> out = new ArrayList<>();
        switch (kind) {
            case SELF -> {
                if (source.m_81373_() != null) out.add(source.m_81373_());
            }
            case UUID -> {
                for (ServerLevel level : source.m_81377_().m_129785_()) {
                    Entity e = level.m_8791_(uuid);
                    if (e != null) {
                        out.add(e);
                        break;
                    }
                }
            }
            default -> out.addAll(findPlayers(source));
        }
        return out;
    }

    /** Every player the selector stands for, seen from the source. */
    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        List<ServerPlayer> all = source.m_81377_().m_6846_().m_11314_();
        List<ServerPlayer> out = new ArrayList<>();
        switch (kind) {
            case SELF -> {
                if (source.m_81373_() instanceof ServerPlayer p) out.add(p);
            }
            case NAME -> {
                ServerPlayer p = source.m_81377_().m_6846_().m_11255_(name);
                if (p != null) out.add(p);
            }
            case UUID -> {
                ServerPlayer p = source.m_81377_().m_6846_().m_11259_(uuid);
                if (p != null) out.add(p);
            }
            case NEAREST_PLAYER -> {
                Vec3 at = source.m_81371_();
                ServerPlayer best = null;
                double bestDist = Double.MAX_VALUE;
                for (ServerPlayer p : all) {
                    double d = p.m_20182_().m_82557_(at);
                    if (d < bestDist) {
                        bestDist = d;
                        best = p;
                    }
                }
                if (best != null) out.add(best);
            }
            case RANDOM_PLAYER -> {
                if (!all.isEmpty()) out.add(all.get(source.m_81372_().f_46441_.m_188503_(all.size())));
            }
            default -> out.addAll(all);
        }
        return out;
    }

    /** findSingleEntity(source) */
    public Entity m_121139_(CommandSourceStack source) throws CommandSyntaxException {
        List<Entity> found = findEntities(source);
        if (found.isEmpty()) throw NO_ENTITIES.create();
        // If several entities match, the first is returned. Minecraft's findSingleEntity throws
        // when more than one entity matches.
        return found.get(0);
    }

    /** findSinglePlayer(source) */
    public ServerPlayer m_121163_(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> found = findPlayers(source);
        if (found.isEmpty()) throw NO_PLAYERS.create();
        // If several players match, the first is returned. Minecraft throws unless exactly one
        // player matches.
        return found.get(0);
    }
}
