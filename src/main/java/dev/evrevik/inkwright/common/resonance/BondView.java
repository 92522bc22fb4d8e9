/*
 * Immutable per-bond row for the spirit screen, with each blocked action's reason keyed by its
 * Action ordinal.
 */
package dev.evrevik.inkwright.common.resonance;

import java.util.Map;
import java.util.UUID;

public record BondView(UUID id, String kind, String name, int bond, String residence,
    String ability, int cooldown, Map<Integer, String> unavailable) {
    public BondView(UUID id, String kind, String name, int bond, String residence,
                    String ability) {
        // No cooldown and no blocked actions.
        this(id, kind, name, bond, residence, ability, 0, Map.of());
    }

    public String reason(ResonanceNetwork.Action action) {
        // Empty string when the action has no entry.
        return unavailable.getOrDefault(action.ordinal(), "");
    }
}
