// Stand-in for Google Analytics' ScreenViewBuilder: a screen view hit.
package unnamed;

public class Params extends BaseParams<Params> {
    public Params() {
        params.put("&t", "screenview");
    }
}
