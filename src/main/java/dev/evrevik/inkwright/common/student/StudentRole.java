/*
 * Enumerates the four student roles. Each is tied to a School, a student and a professor name, the
 * block whose use counts as observing its exercise, an RGB colour, and three texture paths derived
 * from its id. The id string is the stable key: it names NBT entries, translation keys, command
 * arguments and texture files. The ordinal indexes the quest log's stage array and travels in the
 * Open packet.
 */
package dev.evrevik.inkwright.common.student;

import dev.evrevik.inkwright.common.school.School;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.jetbrains.annotations.Nullable;

/** The student roles, one per school. */
public enum StudentRole {
    ASHFALL("ashfall", "Mara Voss", "Professor Ada Vey", School.ASHFALL_COMPACT,
            Blocks.f_50625_, 0xC98960),
    VERDANT("verdant", "Ilya Rowan", "Professor Senna Mire", School.VERDANT_HAND,
            Blocks.f_50715_, 0x90B871),
    QUIET("quiet", "Neri Vale", "Professor Edda Thorn", School.QUIET_TABLE,
            Blocks.f_50624_, 0x91AFC4),
    NINEFOLD("ninefold", "Tarin Quill", "Professor Yselle Venn", School.NINEFOLD_READING,
            Blocks.f_244299_, 0xB8A0D6);

    private final String id;
    private final String name;
    private final String professorName;
    private final School school;
    private final Block exerciseBlock;
    private final int color;
    private final ResourceLocation skin;
    private final ResourceLocation professorSkin;
    private final ResourceLocation representativeSkin;

    /**
     * Texture paths follow the id. For example, VERDANT gets textures/entity/students/verdant.png,
     * professor_verdant.png and envoy_verdant.png under the inkwright namespace.
     */
    StudentRole(String id, String name, String professorName, School school,
            Block exerciseBlock, int color) {
        this.id = id;
        this.name = name;
        this.professorName = professorName;
        this.school = school;
        this.exerciseBlock = exerciseBlock;
        this.color = color;
        this.skin = new ResourceLocation("inkwright", "textures/entity/students/" + id + ".png");
        this.professorSkin = new ResourceLocation("inkwright", "textures/entity/students/professor_" + id + ".png");
        this.representativeSkin = new ResourceLocation("inkwright", "textures/entity/students/envoy_" + id + ".png");
    }

    public String id() {
        return id;
    }

    public String studentName() {
        return name;
    }

    public String professorName() {
        return professorName;
    }

    public String representativeName() {
        return switch (this) {
            case ASHFALL -> "Ashfall Envoy";
            case VERDANT -> "Verdant Envoy";
            case QUIET -> "Quiet Table Envoy";
            case NINEFOLD -> "Ninefold Envoy";
        };
    }

    public School school() {
        return school;
    }

    public Block exerciseBlock() {
        return exerciseBlock;
    }

    public int color() {
        return color;
    }

    public ResourceLocation skin() {
        return skin;
    }

    public ResourceLocation professorSkin() {
        return professorSkin;
    }

    public ResourceLocation representativeSkin() {
        return representativeSkin;
    }

    /**
     * Builds a per-role translation key, for example "student.inkwright.verdant.observed_notice"
     * for suffix observed_notice.
     */
    public String text(String suffix) {
        return "student.inkwright." + id + "." + suffix;
    }

    @Nullable
    public static StudentRole byId(String value) {
        for (StudentRole role : values()) {
            if (role.id.equals(value)) {
                return role;
            }
        }
        return null;
    }

    @Nullable
    public static StudentRole byIndex(int index) {
        // Bounds-checked against the four roles, so -1 or 4 gives null instead of throwing.
        return index >= 0 && index < values().length ? values()[index] : null;
    }
}
