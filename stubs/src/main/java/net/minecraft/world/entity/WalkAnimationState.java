// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.WalkAnimationState: only what Inkwright uses; not the real class.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    public void m_267771_(float speed) { this.speed = speed; }
    public void m_267566_(float movement, float multiplier) {
        this.speedOld = speed;
        this.speed += (movement - speed) * multiplier;
        this.position += speed;
    }
    public float m_267711_(float partial) { return speedOld + (speed - speedOld) * partial; }
    public float m_267756_() { return position; }
    public float m_267590_(float partial) { return position - speed * (1.0F - partial); }
}
