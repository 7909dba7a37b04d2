/*
 * Holds the settings of one scan key as plain fields: the key, its ticket filter, its location, a
 * date format and a level. Every field can be changed in place except date_format.
 */
package nl.bridatec.admin.classes;

/**
 * One scan key of an event: tickets is a comma list of ticket names, empty for all tickets.
 */
public class ScanEntry {

    private String key;
    private String tickets;
    private String location;
    /**
     * date_format is the only field without a setter, so it keeps the value given to the
     * constructor.
     */
    private final String date_format;
    private int level;

    public ScanEntry(String key, String tickets, String location, String date_format, int level) {
        this.key = key;
        this.tickets = tickets;
        this.location = location;
        this.date_format = date_format;
        this.level = level;
    }

    public String getKey() { return key; }

    public void setKey(String key) { this.key = key; }

    public String getTickets() { return tickets; }

    public void setTickets(String tickets) { this.tickets = tickets; }

    public String getLocation() { return location; }

    public void setLocation(String location) { this.location = location; }

    public String getDate_format() { return date_format; }

    public int getLevel() { return level; }

    public void setLevel(int level) { this.level = level; }
}
