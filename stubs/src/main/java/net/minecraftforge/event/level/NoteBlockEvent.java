// Stand-in for Forge 47's net.minecraftforge.event.level.NoteBlockEvent: only what Inkwright uses; not the real class.
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraftforge.eventbus.api.Cancelable;

public class NoteBlockEvent extends BlockEvent {
    private int noteId;

    protected NoteBlockEvent(Level level, BlockPos pos, BlockState state, int note) {
        super(level, pos, state);
        this.noteId = note;
    }

    public int getVanillaNoteId() {
        return noteId;
    }

    /**
     * Forge's setNote takes a note and an octave and checks them. This one stores any int
     * unchecked.
     */
    public void setNote(int noteId) {
        this.noteId = noteId;
    }

    @Cancelable
    public static class Play extends NoteBlockEvent {
        private NoteBlockInstrument instrument;

        public Play(Level level, BlockPos pos, BlockState state, int note, NoteBlockInstrument instrument) {
            super(level, pos, state, note);
            this.instrument = instrument;
        }

        public NoteBlockInstrument getInstrument() {
            return instrument;
        }

        public void setInstrument(NoteBlockInstrument instrument) {
            this.instrument = instrument;
        }
    }
}
