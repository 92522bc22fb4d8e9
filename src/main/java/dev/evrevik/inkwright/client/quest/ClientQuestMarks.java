package dev.evrevik.inkwright.client.quest;

import dev.evrevik.inkwright.client.vfx.EffectDetail;
import dev.evrevik.inkwright.common.student.QuestMarks;
import dev.evrevik.inkwright.common.student.StudentRole;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The client's copy of the current quest marks, as last received from the {@link QuestMarks} sync,
 * plus the player's pinned marks and the helpers the renderers read from them.
 */
public final class ClientQuestMarks {
    /** The ink of a mark whose role is unknown. */
    public static final int NO_SCHOOL = 0x72D2D7;

    /** All current marks, main and minor. */
    private static List<QuestMarks.Mark> marks = List.of();
    /** The main mark's key at the last receive — a change means a new main mark. */
    @Nullable private static String mainKey;
    /** When the main mark last changed, for the emphasis a new main mark gets. */
    private static long mainSince;
    /**
     * False until a main mark first arrives. The first main mark after a clear therefore always
     * counts as new.
     */
    private static boolean mainNew;
    /** The player's pinned minor marks, loaded lazily from {@link EffectDetail}. */
    @Nullable private static Set<String> pins;

    private ClientQuestMarks() {}

    /** The sync entry point. A changed main key restarts the emphasis. */
    public static void receive(List<QuestMarks.Mark> sent) {
        // List.copyOf keeps later changes to the sender's list from reaching here, and it throws
        // on null elements.
        marks = List.copyOf(sent);
        QuestMarks.Mark main = main();
        String key = main == null ? null : main.key();
        // A missing main mark leaves the emphasis alone but clears mainKey, so the same mark
        // returning later counts as new again.
        if (key != null && !key.equals(mainKey)) {
            mainSince = System.nanoTime();
            mainNew = true;
        }
        mainKey = key;
    }

    /** Forgets all marks. */
    public static void clear() { marks = List.of(); mainKey = null; mainNew = false; }

    public static List<QuestMarks.Mark> all() { return marks; }

    @Nullable
    public static QuestMarks.Mark main() {
        for (QuestMarks.Mark mark : marks) if (mark.main()) return mark;
        return null;
    }

    /** What renders: the main always; minors only while pinned. */
    public static List<QuestMarks.Mark> shown() {
        if (!EffectDetail.questMarkers() || marks.isEmpty()) return List.of();
        List<QuestMarks.Mark> out = new ArrayList<>();
        for (QuestMarks.Mark mark : marks) {
            if (mark.main() || pinned(mark.key())) out.add(mark);
        }
        return out;
    }

    public static boolean pinned(String key) { return pins().contains(key); }

    /** Pins are saved immediately whenever they change. */
    public static void pin(String key, boolean pinned) {
        Set<String> keys = pins();
        // Only a real change is saved, and the saved list is a copy of the set.
        boolean changed = pinned ? keys.add(key) : keys.remove(key);
        if (changed) EffectDetail.pinnedMarks(new ArrayList<>(keys));
    }

    private static Set<String> pins() {
        // Read from settings once. Pins outlive clear(), and later outside changes to the saved
        // list are not re-read.
        if (pins == null) pins = new LinkedHashSet<>(EffectDetail.pinnedMarks());
        return pins;
    }

    // ---- main-mark emphasis -------------------------------------------------------------

    /** Seconds since the main mark last changed (1e6 if it never did). */
    public static float mainAge() {
        // 1e6 seconds lies past every emphasis window: the 6-second banner and the 1.6-second
        // pulse.
        return mainNew ? (System.nanoTime() - mainSince) / 1.0e9f : 1.0e6f;
    }

    // ---- render inputs --------------------------------------------------------------------

    /** The ink a mark wears: its role's colour, or {@link #NO_SCHOOL}. */
    public static int ink(QuestMarks.Mark mark) {
        StudentRole role = StudentRole.byIndex(mark.role());
        return role == null ? NO_SCHOOL : role.color();
    }

    /** Whether this mark stands for a person, so its glyph floats higher above the spot. */
    public static boolean person(QuestMarks.Mark mark) {
        // A routed mark is never a person, whatever its kind.
        if (mark.route() != 0) return false;
        return switch (mark.kind()) {
            case 0, 1, 3, 5, 6, 7, 9 -> true;
            default -> false;
        };
    }

    /** The bottom centre of the mark's block, or nothing if it has no position. */
    @Nullable
    public static Vec3 foot(QuestMarks.Mark mark) {
        BlockPos pos = mark.pos();
        return pos == null ? null : Vec3.m_82539_(pos);
    }

    /**
     * The mark's place, followed by the distance and bearing from the player (and the height
     * difference when it is 4 or more blocks), recomputed on every call.
     */
    public static Component whereFrom(QuestMarks.Mark mark) {
        Minecraft mc = Minecraft.m_91087_();
        Vec3 foot = foot(mark);
        if (foot == null || mc.f_91074_ == null) return mark.where();
        Vec3 delta = foot.m_82546_(mc.f_91074_.m_20182_());
        // Horizontal distance only; height is reported apart. Example: delta (3, 5, 4) gives 5
        // metres and rise 5, so the "up" form.
        int metres = (int) Math.round(Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_));
        int rise = (int) Math.round(delta.f_82480_);
        String bearing = bearing(delta.f_82479_, delta.f_82481_);
        Component from;
        // Rise is rounded first, so a difference of 3.5 already counts as 4.
        if (rise >= 4) {
            from = Component.m_237110_("questmark.inkwright.dist.up", new Object[]{metres, bearing, rise});
        } else if (rise <= -4) {
            from = Component.m_237110_("questmark.inkwright.dist.down", new Object[]{metres, bearing, -rise});
        } else {
            from = Component.m_237110_("questmark.inkwright.dist", new Object[]{metres, bearing});
        }
        return Component.m_237119_().m_7220_(mark.where()).m_7220_(Component.m_237113_(", ")).m_7220_(from);
    }

    /** An eight-point compass bearing: east +x, south +z. */
    public static String bearing(double dx, double dz) {
        // Within 2 blocks horizontally (squared 4) there is no bearing.
        if (dx * dx + dz * dz < 4.0) return "here";
        // North is -z. Example: dx 1, dz -1 gives atan2(1, 1) = 45°, north east.
        double bearing = Math.toDegrees(Math.atan2(dx, -dz));   // 0 = north, clockwise
        bearing = (bearing + 360.0) % 360.0;
        String[] names = {"north", "north east", "east", "south east", "south", "south west",
                "west", "north west"};
        // The % 8 wraps the round-up near north. Example: 350° / 45 = 7.8, which rounds to 8 and
        // becomes north.
        return names[(int) Math.round(bearing / 45.0) % 8];
    }

    /** "850m" / "1.4km". */
    public static String metres(double metres) {
        // The test uses the unrounded value, so 999.6 prints "1000m". Locale.ROOT keeps the
        // decimal point a dot.
        if (metres < 1000) return (int) Math.round(metres) + "m";
        return String.format(Locale.ROOT, "%.1fkm", metres / 1000.0);
    }
}
