package ui.dialog;

/**
 * Wrapper class for holding a label string value.
 */
public class LabelHolder {
    private String label;

    /**
     * Constructs a LabelHolder with the specified label.
     *
     * @param label the label string
     */
    public LabelHolder(String label) {
        this.label = label;
    }

    /**
     * Returns the label string.
     *
     * @return the label
     */
    public String getLabel() {
        return label;
    }
}
