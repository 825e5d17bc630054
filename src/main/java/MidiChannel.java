/*
 * Collects per-channel statistics while tracks are parsed, then turns the collected notes into a
 * list. MidiTrack feeds noteEvent, programChange, controlVolume and controlPan. noteEvent pairs
 * events per key, rounds each start to a sampling cycle and records it in a paged sparse table of
 * SongData entries. buildNoteTable must run after parsing ends: it flattens the pages into notes,
 * counts start and covered slots, and frees the pages and stacks. Only after that does printInfo
 * report the derived figures.
 */
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public final class MidiChannel {
    private int pageShift;
    private final int channel;
    private int span;
    private boolean tableBuilt;
    private boolean panSet;
    public boolean used;
    private boolean volumeSet;
    public int longNotes;
    private final MidiFile midi;
    /**
     * One stack per key index; a type-4 event is matched with the most recent unmatched type-2
     * event pushed for the same param1.
     */
    private Stack[] noteStacks;
    public Vector notes;
    /**
     * Pages of 1 << pageShift (1024) slots, each slot a SongData entry or null; index i sits in
     * page i >> 10 at slot i & 1023, e.g. 2050 goes to page 2, slot 2.
     */
    private Vector pages;
    private int velocitySum;
    public int pan;
    public int patch = -1;
    private final int halfCycle;
    private int noteCount;
    private int startTime;
    public int validNotes;
    private int distinctStarts;
    private int coveredSlots;
    public int volume = 127;

    public MidiChannel(MidiFile midi, int channel) {
        this.volumeSet = false;
        this.pan = 63;
        this.panSet = false;
        this.noteStacks = new Stack[128];
        this.pageShift = 10;
        this.pages = new Vector();
        this.notes = new Vector();
        this.tableBuilt = false;
        this.noteCount = 0;
        this.validNotes = 0;
        this.longNotes = 0;
        this.startTime = -1;
        this.span = -1;
        this.distinctStarts = 0;
        this.coveredSlots = 0;
        this.midi = midi;
        this.channel = channel;
        // Half a sampling cycle, the threshold for rounding a note start to the nearer cycle
        // boundary.
        this.halfCycle = this.midi.samplingCycle >> 1;

        for (int i = 0; i < this.noteStacks.length; i++) {
            this.noteStacks[i] = new Stack();
        }

    }

    public final void noteEvent(MidiEvent ev) {
        byte p1 = (byte) ev.param1;
        MidiEvent onEv;
        if (ev.eventType == 2) {
            this.noteStacks[p1].push(ev);
        } else if (ev.eventType == 4 && !this.noteStacks[p1].empty()) {
            onEv = (MidiEvent) this.noteStacks[p1].pop();
            // Zero-length pairs are dropped before counting, so they change neither noteCount nor
            // velocitySum.
            if (ev.tick - onEv.tick == 0) {
                return;
            }

            int start = onEv.tick;
            ++this.noteCount;
            this.velocitySum += onEv.param2;
            int remainder = start % this.midi.samplingCycle;
            if (remainder > this.halfCycle && this.midi.samplingCycle - remainder > this.halfCycle) {
                return;
            }

            ++this.validNotes;
            this.used = true;
            // Rounds to the nearest cycle, with ties going down: with samplingCycle 120 and
            // halfCycle 60, start 300 (remainder 60) gives index 2 and start 301 gives index 3.
            int index = remainder <= this.halfCycle ? start / this.midi.samplingCycle : start / this.midi.samplingCycle + 1;
            // Indexes above 65535 are skipped so the value handed through the (short) cast to
            // SongData.create fits in 16 bits.
            if (index > '\uffff') {
                return;
            }

            // Length in whole cycles, truncated; 7 or more counts as a long note, which updates
            // the entry through updateMinimum instead of insertValue.
            int noteLength = (ev.tick - onEv.tick) / this.midi.samplingCycle;
            boolean isLongNote = false;
            if (noteLength >= 7) {
                isLongNote = true;
                ++this.longNotes;
            }

            short[] entry;

            // Grows the page list until the page for this index exists; pages before it are
            // allocated too, with all slots null.
            while (index >> this.pageShift >= this.pages.size()) {
                this.pages.addElement(new short[1 << this.pageShift][]);
            }

            short[][] pageArray = (short[][]) this.pages.elementAt(index >> this.pageShift);
            entry = pageArray[index & (1 << this.pageShift) - 1];
            if (entry == null) {
                entry = SongData.create((short) index);
                pageArray[index & (1 << this.pageShift) - 1] = entry;
            }

            if (!isLongNote) {
                SongData.insertValue(entry, p1);
            } else {
                SongData.updateMinimum(entry, p1, noteLength);
            }

            // startTime keeps the earliest index, and span grows so startTime + span reaches this
            // note's end: a first note at index 10 with length 2 gives startTime 10, and since 12
            // > 10 + (-1), span becomes 2.
            if (this.startTime == -1 || index < this.startTime) {
                this.startTime = index;
            }

            if (index + noteLength > this.startTime + this.span) {
                this.span = index + noteLength - this.startTime;
            }
        }

    }

    public final void controlPan(MidiEvent ev) {
        if (!this.panSet) {
            this.pan = ev.param2;
            this.panSet = true;
        } else if (Math.abs(ev.param2 - 63) < Math.abs(this.pan - 63)) {
            this.pan = ev.param2;
        }

    }

    public final void programChange(MidiEvent ev) {
        if (this.patch == -1) {
            // Stores the program's group; a program from another group sets -2, which then stays
            // because -2 never equals a group.
            this.patch = GmPatches.getGroup(ev.param1);
        } else if (this.patch != GmPatches.getGroup(ev.param1)) {
            this.patch = -2;
        }

    }

    public final void controlVolume(MidiEvent ev) {
        if (!this.volumeSet) {
            this.volume = ev.param2;
            this.volumeSet = true;
        } else if (ev.param2 > this.volume) {
            this.volume = ev.param2;
        }

    }

    public final int averageVelocity() {
        return this.velocitySum / this.noteCount;
    }

    public final int averageDensity() {
        // Relies on buildNoteTable, since distinctStarts stays 0 until that runs.
        return this.notes.size() * 100 / (this.distinctStarts * 4);
    }

    private int possession() {
        return this.span * 100 / this.midi.sampleLength;
    }

    private int validPossession() {
        // Scales coveredSlots by 4 before comparing with sampleLength, e.g. 50 covered slots and
        // sampleLength 400 give 50.
        return this.coveredSlots * 4 * 100 / this.midi.sampleLength;
    }

    private int noteDensity() {
        return this.notes.size() * 100 / Math.max(1, this.span);
    }

    public final void printInfo() {
        String info = "Channel " + (this.channel + 1) + ":";
        String used = "\tisUsed:" + this.used;
        // The derived figures are printed only once buildNoteTable has run; other channels print
        // only the isUsed flag.
        if (this.used && this.tableBuilt) {
            used += ",\tPatch:" + GmPatches.getPatchName(this.patch);
            used += ",\tVolume:" + this.volume;
            used += ",\tPan:" + this.pan;
            used += ",\tRaw Notes:" + this.noteCount;
            used += ",\tAveratge Note Velocity:" + this.averageVelocity();
            used += ",\tVaild Notes:" + this.validNotes;
            used += ",\tLong Notes:" + this.longNotes;
            used += ",\tStart Time:" + this.startTime;
            used += ",\tDuration:" + this.span;
            used += ",\tPossession:" + this.possession() + "%";
            used += ",\tValid Possession:" + this.validPossession() + "%";
            used += ",\tNotes(No Chord) :" + this.notes.size();
            used += ",\tNote Density:" + this.noteDensity() + "%";
            used += ",\tAverage Note Density:" + this.averageDensity() + "%";
        }

        System.out.println(info + used);
    }

    public final String toString() {
        return " Channel " + (this.channel + 1) + "  (" + GmPatches.getPatchName(this.patch) + ")";
    }

    public final void buildNoteTable() {
        // These Hashtables serve as sets: keys are slot numbers and every value is the same marker
        // object.
        Hashtable startSlots = new Hashtable();
        Hashtable allSlots = new Hashtable();
        Object marker = new Object();

        // Consumes pages front to back, so notes ends up ordered by quantized index.
        while (!this.pages.isEmpty()) {
            short[][] pageArray = (short[][]) this.pages.firstElement();

            for (int i = 0; i < 1 << this.pageShift; i++) {
                short[] slot = pageArray[i];
                if (slot != null) {
                    this.notes.addElement(slot);
                    // Each entry's first value and size, both divided by 4, give a start slot and
                    // a length; the start and the following length - 1 slots go into allSlots,
                    // e.g. start 10 with length 3 adds 10, 11 and 12.
                    int startIndex = SongData.getFirstValue(slot) / 4;
                    startSlots.put(new Integer(startIndex), marker);
                    allSlots.put(new Integer(startIndex), marker);
                    int noteLength = SongData.getSize(slot) / 4;

                    for (int len = 0; len < noteLength - 1; len++) {
                        allSlots.put(new Integer(++startIndex), marker);
                    }
                }
            }

            this.pages.removeElementAt(0);
        }

        this.distinctStarts = startSlots.size();
        this.coveredSlots = allSlots.size();
        // Releasing pages and noteStacks frees memory; noteEvent cannot run after this because it
        // indexes the released stacks.
        this.pages = null;
        this.noteStacks = null;
        this.tableBuilt = true;
    }
}
