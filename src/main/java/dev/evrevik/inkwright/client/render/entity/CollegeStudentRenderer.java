package dev.evrevik.inkwright.client.render.entity;

import dev.evrevik.inkwright.common.student.CollegeStudentEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders a {@link CollegeStudentEntity} as a player-shaped figure wearing a skin of its role.
 */
public final class CollegeStudentRenderer
        extends MobRenderer<CollegeStudentEntity, PlayerModel<CollegeStudentEntity>> {

    public CollegeStudentRenderer(EntityRendererProvider.Context context) {
        // Uses the player model layer with the non-slim flag. The 0.45 is the shadow radius.
        super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false), 0.45F);
    }

    /**
     * The role's representative skin for a representative, its professor skin for a
     * professor, else its ordinary skin.
     *
     * @param student the student being drawn
     * @return the skin to wear
     */
    @Override
    public ResourceLocation m_5478_(CollegeStudentEntity student) {
        // Representative is checked first, so a student who is also a professor wears the
        // representative skin.
        if (student.isRepresentative()) {
            return student.role().representativeSkin();
        }
        if (student.isProfessor()) {
            return student.role().professorSkin();
        }
        return student.role().skin();
    }
}
