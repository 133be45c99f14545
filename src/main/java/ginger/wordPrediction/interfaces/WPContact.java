package ginger.wordPrediction.interfaces;

/**
 * A contact whose name (and organization) the generators may suggest.
 */
public class WPContact {
    private final String name;
    private final String organization;

    public WPContact(String name, String organization) {
        this.name = name;
        this.organization = organization;
    }

    public String name() {
        return this.name;
    }

    public String organization() {
        return this.organization;
    }
}
