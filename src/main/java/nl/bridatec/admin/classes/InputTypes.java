package nl.bridatec.admin.classes;

/**
 * One input field of the add-order screen. value is what the event defines (the options of a
 * select, or a preset text); inputValue is what the user entered and what is sent.
 */
public class InputTypes {

    private final String id;
    private final String name;
    private final int type;
    private final String value;
    private String inputValue;

    public InputTypes(String id, String name, int type, String value, Boolean required, String inputValue) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.value = value;
        this.inputValue = inputValue;
    }

    public String getId() { return id; }

    public String getName() { return name; }

    public int getType() { return type; }

    public String getValue() { return value; }

    public String getInputValue() { return inputValue; }

    public void setInputValue(String inputValue) { this.inputValue = inputValue; }
}
