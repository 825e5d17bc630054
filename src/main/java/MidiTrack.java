/*
 * Reads one track's events, routing each to the file or a channel as it is parsed, until an event
 * of type 131072 ends the loop. Note, program, volume and pan events go to the MidiChannel for
 * their channel number, and type 262144 events go into MidiFile's sorted event list.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class MidiTrack {
    private MidiFile midi;
    private MidiEvent lastEvent;
    public int length;

    public MidiTrack(MidiFile midi, int idx, DataInputStream dis) throws IOException {
        this.midi = midi;
        this.readEvents(dis);
    }

    private void readEvents(DataInputStream dis) throws IOException {
        MidiEvent ev;
        do {
            ev = new MidiEvent(this, dis, this.lastEvent);
            // Only kind-0 events become the previous event handed to the next MidiEvent.
            if (ev.kind == 0) {
                this.lastEvent = ev;
            }

            if (ev.eventType == 2 || ev.eventType == 4) {
                this.midi.channels[ev.channel].noteEvent(ev);
                // totalTicks becomes the largest tick of any note event across all tracks.
                this.midi.totalTicks = ev.tick > this.midi.totalTicks ? ev.tick : this.midi.totalTicks;
            } else if (ev.eventType == 32) {
                this.midi.channels[ev.channel].programChange(ev);
            } else if (ev.eventType == 262144) {
                this.midi.addEvent(ev);
            }

            if (ev.eventType == 16 && ev.param1 == 7) {
                this.midi.channels[ev.channel].controlVolume(ev);
            }

            if (ev.eventType == 16 && ev.param1 == 10) {
                this.midi.channels[ev.channel].controlPan(ev);
            }
        } while (ev.eventType != 131072);

    }
}
