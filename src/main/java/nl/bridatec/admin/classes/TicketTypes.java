package nl.bridatec.admin.classes;

/**
 * One ticket type of an event. stock is kept as the server or the stock field gives it, and
 * ticketsOrdered is the count chosen on the add-order screen.
 */
public class TicketTypes {

    private final String id;
    private final String name;
    private Object stock;
    private final int min;
    private final int max;
    private final double price;
    private Integer ticketsOrdered;

    public TicketTypes(String id, String name, Object stock, int min, int max, double price, double vat, int cnt, int ticketsOrdered) {
        this.id = id;
        this.name = name;
        this.stock = stock;
        this.min = min;
        this.max = max;
        this.price = price;
        this.ticketsOrdered = ticketsOrdered;
    }

    public String getId() { return id; }

    public String getName() { return name; }

    public Object getStock() { return stock; }

    public void setStock(Object stock) { this.stock = stock; }

    public int getMin() { return min; }

    public int getMax() { return max; }

    public double getPrice() { return price; }

    public Integer getTicketsOrdered() { return ticketsOrdered; }

    public void setTicketsOrdered(Integer ticketsOrdered) { this.ticketsOrdered = ticketsOrdered; }
}
