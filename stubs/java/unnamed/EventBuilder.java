// Stand-in for Google Analytics' EventBuilder: an event hit.
package unnamed;

public class EventBuilder extends BaseParams<EventBuilder> {
    public EventBuilder() {
        params.put("&t", "event");
    }

    public EventBuilder setCategory(String category) {
        params.put("&ec", category);
        return this;
    }

    public EventBuilder setAction(String action) {
        params.put("&ea", action);
        return this;
    }

    public EventBuilder setLabel(String label) {
        params.put("&el", label);
        return this;
    }
}
