// Stand-in for Minecraft 1.20.1's net.minecraft.advancements.AdvancementProgress: only what Inkwright uses; not the real class.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Which criteria of one advancement a player has; done when all are granted. */
public class AdvancementProgress {
    private final List<String> criteria;
    private final Set<String> granted = new LinkedHashSet<>();

    public AdvancementProgress(List<String> criteria) {
        this.criteria = criteria;
    }

    /** isDone() */
    public boolean m_8193_() {
        return !criteria.isEmpty() && granted.containsAll(criteria);
    }

    /** grantProgress(criterion): false when unknown or already granted */
    public boolean m_8196_(String criterion) {
        return criteria.contains(criterion) && granted.add(criterion);
    }

    /** getRemainingCriteria() */
    public Iterable<String> m_8219_() {
        List<String> out = new ArrayList<>();
        for (String c : criteria) if (!granted.contains(c)) out.add(c);
        return out;
    }

}
