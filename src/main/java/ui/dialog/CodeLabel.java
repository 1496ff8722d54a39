package ui.dialog;

/**
 * Represents a pair of a display label and an integer code.
 */
public class CodeLabel {
    /**
     * The display label for this item
     */
    private String label;

    /**
     * The associated integer code
     */
    private int code;

    /**
     * Constructs a CodeLabel with the given label and code.
     *
     * @param label The display text
     * @param code  The associated code
     */
    public CodeLabel(String label, int code) {
        this.label = label;
        this.code = code;
    }

    /**
     * Gets the associated code.
     *
     * @return The code
     */
    public int getCode() {
        return code;
    }

    /**
     * Gets the display label.
     *
     * @return The label text for UI display
     */
    public String getLabel() {
        return label;
    }
}
