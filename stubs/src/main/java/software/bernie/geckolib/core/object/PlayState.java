// Stand-in for GeckoLib's software.bernie.geckolib.core.object.PlayState: only what Inkwright uses; not the real class.
package software.bernie.geckolib.core.object;

public enum PlayState {
    CONTINUE,
    STOP
}
