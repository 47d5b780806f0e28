package iconpicker;

import android.widget.ArrayAdapter;

/**
 * A spinner entry: the label shown and the int value it stands for (a tile value or an event).
 */
public class TileOption {

    private final String label;
    private final int value;

    public TileOption(final String label, final int value) {
        this.label = label;
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The spinner shows this text.
     */
    @Override
    public String toString() {
        return label;
    }

    /**
     * @return the position of the option with the given value, or 0 (the first option) when none
     * has it
     */
    public static int findPosition(final ArrayAdapter<TileOption> adapter, final int value) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).getValue() == value) {
                return i;
            }
        }
        return 0;
    }
}
