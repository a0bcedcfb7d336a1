package it.norrezo.android.parkappy;

/**
 * One entry of a picker wheel: the key it stands for, the label shown and an optional description.
 */
public class PickerItem {

    public String key;

    public String label;

    public String description;

    public PickerItem(String key, String label, String description) {
        this.key = key;
        this.label = label;
        this.description = description;
    }
}
