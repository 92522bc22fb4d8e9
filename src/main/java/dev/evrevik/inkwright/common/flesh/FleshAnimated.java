package dev.evrevik.inkwright.common.flesh;

/** Something that plays {@code .flsh} clips through its own {@link FleshAnimator}. */
public interface FleshAnimated {

    /** The animator this object owns. */
    FleshAnimator fleshAnimator();

    /** The name of the clip this object wants to play. */
    String fleshClip();
}
