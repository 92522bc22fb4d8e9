package dev.evrevik.inkwright.common.student;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;

/**
 * The glue between a generated college building and the students in it: which template belongs to
 * which role, where in it the students stand, and where its professor stands.
 */
public final class StudentCampus {
    private StudentCampus() {}

    /**
     * Called when {@code template} has just been placed. Does nothing for anything that is not one
     * of ours, so it is safe to call for every placement.
     */
    public static void afterPlacement(ServerLevel level, ResourceLocation template, BlockPos origin, Rotation rotation) {
        // Templates from other namespaces return at once, as do unknown paths below.
        if (!"inkwright".equals(template.m_135827_())) {
            return;
        }
        StudentRole role = switch (template.m_135815_()) {
            case "greywake_ashfall_college" -> StudentRole.ASHFALL;
            case "greywake_verdant_college" -> StudentRole.VERDANT;
            case "greywake_quiet_college" -> StudentRole.QUIET;
            case "greywake_ninefold_college" -> StudentRole.NINEFOLD;
            default -> null;
        };
        if (role == null) {
            return;
        }

        // Where the students stand, in the template's own coordinates.
        BlockPos local = switch (role) {
            // All four stand at template height 33.
            case ASHFALL -> new BlockPos(88, 33, 125);
            case VERDANT -> new BlockPos(145, 33, 240);
            case QUIET -> new BlockPos(284, 33, 149);
            case NINEFOLD -> new BlockPos(192, 33, 70);
        };
        // The local spot is rotated the same way as the template, then offset from its origin.
        BlockPos at = origin.m_121955_(
                StructureTemplate.m_74563_(new StructurePlaceSettings().m_74379_(rotation), local));

        // Only if no student of this role is already standing there.
        if (level.m_6443_(CollegeStudentEntity.class, new AABB(at).m_82400_(4.0),
                npc -> npc.role() == role && !npc.isProfessor()).isEmpty()) {
            // The 0.5 offsets centre the entity on the block.
            spawn(level, role, at.m_123341_() + .5, at.m_123342_(), at.m_123343_() + .5);
        }
        // The professor stands three blocks along x from the students, rotated with the template.
        BlockPos teacherAt = at.m_121955_(
                StructureTemplate.m_74563_(new StructurePlaceSettings().m_74379_(rotation), new BlockPos(3, 0, 0)));
        // A professor may have wandered, so the search here is wider than for students.
        List<CollegeStudentEntity> professors = level.m_6443_(CollegeStudentEntity.class,
                new AABB(teacherAt).m_82400_(5.0), npc -> npc.role() == role && npc.isProfessor());
        if (professors.isEmpty()) {
            // The campus is set on the new professor after it has been added to the level.
            spawnProfessor(level, role, teacherAt.m_123341_() + .5, teacherAt.m_123342_(), teacherAt.m_123343_() + .5)
                    .setCampus(origin, rotation);
        } else {
            // Professors already nearby are given this campus.
            for (CollegeStudentEntity professor : professors) {
                professor.setCampus(origin, rotation);
            }
        }
    }

    /** Spawns {@code role}'s professor at {@code x,y,z}. */
    public static CollegeStudentEntity spawnProfessor(ServerLevel level, StudentRole role, double x, double y, double z) {
        CollegeStudentEntity npc = make(level, role, x, y, z);
        npc.setProfessor(true);
        level.m_7967_(npc);
        return npc;
    }

    /** Spawns a representative of {@code role} at {@code x,y,z}. */
    public static CollegeStudentEntity spawnRepresentative(ServerLevel level, StudentRole role, double x, double y, double z) {
        CollegeStudentEntity npc = make(level, role, x, y, z);
        npc.setRepresentative(true); // before it is added to the level
        level.m_7967_(npc);
        return npc;
    }

    public static CollegeStudentEntity spawn(ServerLevel level, StudentRole role, double x, double y, double z) {
        CollegeStudentEntity npc = make(level, role, x, y, z);
        level.m_7967_(npc);
        return npc;
    }

    private static CollegeStudentEntity make(ServerLevel level, StudentRole role, double x, double y, double z) {
        CollegeStudentEntity npc = (CollegeStudentEntity) ((EntityType<?>) StudentContent.STUDENT.get()).m_20615_(level);
        // An unusable entity type is a setup failure, so this throws instead of skipping the
        // spawn.
        if (npc == null) {
            throw new IllegalStateException("College student entity was not registered");
        }
        npc.setRole(role);
        npc.m_7678_(x, y, z, 180f, 0f);
        npc.m_21530_();
        return npc;
    }
}
