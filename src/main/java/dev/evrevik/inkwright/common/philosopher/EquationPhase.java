package dev.evrevik.inkwright.common.philosopher;

/**
 * Where an Equation stands: drawn, then cast and counting, then closed and spent.
 */
public enum EquationPhase
{
    /** Being drawn. */
    INSCRIBING,

    /** The figure is complete but not yet cast. */
    INSCRIBED,

    /** Cast; waiting for the ascent to settle into counting. */
    SUSPENDED,

    /** Ascended; the dead are being received. */
    COUNTING,

    /** The Gate stands on the bell and the Stone can be taken. No more receipts are counted. */
    OPEN,

    /** The Stone is being offered. */
    OFFERED,

    /** The Stone has been taken. */
    GRANTED,

    /**
     * The audience ran out before enough of the village had died. Closes and
     * spends the village just as a granted one does, but with nothing to award.
     */
    FAILED,

    /** Settled. The village can never raise another Equation. */
    SPENT,

    /** Removed; also what unknown stored values read as. Never grants. */
    ERASED;

    /**
     * Phases are stored by ordinal, so the order of these constants is part of the saved format.
     */
    private static final EquationPhase[] ALL = values();

    /** Reads a stored ordinal; values out of range fall back to ERASED. */
    public static EquationPhase of(int ordinal)
    {
        // Negative or too-large ordinals map to ERASED rather than throwing.
        return ordinal >= 0 && ordinal < ALL.length ? ALL[ordinal] : ERASED;
    }

    /** The figure is being drawn or is drawn and not yet cast. */
    public boolean drawing()
    {
        return this == INSCRIBING || this == INSCRIBED;
    }

    /** Cast and not yet closed. */
    public boolean aloft()
    {
        return this == SUSPENDED || this == COUNTING || this == OPEN || this == OFFERED;
    }

    /** Closed and waiting to settle to spent. */
    public boolean closing()
    {
        return this == GRANTED || this == FAILED;
    }
}
