/*
 * Keeps MidiEvent objects in tick order: insertSorted places each new event, get casts elements
 * back, and prepareAll calls describe on each stored event in list order.
 */
import java.util.Vector;

public final class EventList extends Vector {
    public final void insertSorted(MidiEvent ev) {
        int tick = ev.tick;
        int size = this.size();

        for (int i = 0; i < size; i++) {
            // The strict < puts a new event after existing ones with the same tick, so ties keep
            // arrival order; with no larger tick the event is appended.
            if (tick < this.get(i).tick) {
                this.insertElementAt(ev, i);
                return;
            }
        }

        this.addElement(ev);
    }

    public final MidiEvent get(int index) {
        return (MidiEvent) this.elementAt(index);
    }

    public final void prepareAll() {
        int size = this.size();
        for (int i = 0; i < size; i++) {
            this.get(i).describe();
        }

    }
}
