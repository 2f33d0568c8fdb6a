// Stand-in for Google Analytics' HitBuilder: collects the parameters of one hit.
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class BaseParams<T> {
    protected final Map<String, String> params = new HashMap<>();

    @SuppressWarnings("unchecked")
    public T setCustomDimension(int index, String value) {
        params.put("&cd" + index, value);
        return (T) this;
    }

    public Map<String, String> build() {
        return new HashMap<>(params);
    }
}
