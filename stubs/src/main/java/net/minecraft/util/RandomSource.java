// Stand-in for Minecraft 1.20.1's net.minecraft.util.RandomSource: only what Inkwright uses; not the real class.
package net.minecraft.util;

import java.util.Random;

/** Random numbers (backed by java.util.Random here). */
public interface RandomSource {
    /** create() */
    static RandomSource m_216327_() {
        // Unseeded, this relies on java.util.Random's own default seeding, whereas the game takes
        // its seed from RandomSupport.generateUniqueSeed.
        return new Simple(new Random());
    }

    /** create(seed) */
    static RandomSource m_216335_(long seed) {
        return new Simple(new Random(seed));
    }

    /** nextInt(bound) */
    int m_188503_(int bound);

    /** nextLong() */
    long m_188505_();

    /** nextBoolean() */
    boolean m_188499_();

    /** nextFloat() */
    float m_188501_();

    /** nextDouble() */
    double m_188500_();

    /** nextIntBetweenInclusive(min, max) */
    default int m_216339_(int min, int max) {
        return min + m_188503_(max - min + 1);
    }

    /** triangle(centre, spread) */
    default double m_216328_(double centre, double spread) {
        return centre + spread * (m_188500_() - m_188500_());
    }

    final class Simple implements RandomSource {
        private final Random random;

        Simple(Random random) {
            this.random = random;
        }

        @Override
        public int m_188503_(int bound) {
            return random.nextInt(bound);
        }

        @Override
        public long m_188505_() {
            return random.nextLong();
        }

        @Override
        public boolean m_188499_() {
            return random.nextBoolean();
        }

        @Override
        public float m_188501_() {
            return random.nextFloat();
        }

        @Override
        public double m_188500_() {
            return random.nextDouble();
        }

    }
}
