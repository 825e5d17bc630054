/**
 * Maps program numbers to groups of eight by shifting right three bits, so programs 0–7 give group
 * 0 and 40 >> 3 gives group 5. getPatchName turns a group number into a label, with -1 and -2
 * getting their own labels because MidiChannel uses them for no program seen and for programs from
 * several groups. Any value outside -2 to 15 gets the fallback label.
 */
public final class GmPatches {
    public static int getGroup(int programId) {
        return programId >> 3;
    }

    public static String getPatchName(int patchId) {
        if (patchId == -1) {
            return "UNSPECIFIED";
        } else if (patchId == -2) {
            return "MULTIPLE PATCHES";
        } else if (patchId == 0) {
            return "PINAO";
        } else if (patchId == 1) {
            return "CHROMATIC PERCUSSION";
        } else if (patchId == 2) {
            return "ORGAN";
        } else if (patchId == 3) {
            return "GUITAR";
        } else if (patchId == 4) {
            return "BASS";
        } else if (patchId == 5) {
            return "STRINGS";
        } else if (patchId == 6) {
            return "ENSEMBLE";
        } else if (patchId == 7) {
            return "BRASS";
        } else if (patchId == 8) {
            return "REED";
        } else if (patchId == 9) {
            return "PIPE";
        } else if (patchId == 10) {
            return "SYNTH LEAD";
        } else if (patchId == 11) {
            return "SYNTH PAD";
        } else if (patchId == 12) {
            return "SYNTH EFFECTS";
        } else if (patchId == 13) {
            return "ETHNIC ENSEMBLE";
        } else if (patchId == 14) {
            return "PERCUSSIVE";
        } else if (patchId == 15) {
            return "SOUND EFFECTS";
        } else {
            return "Unkown";
        }
    }
}
