/*
 * Holds a search text and its page, which is first a chapter index and then a pager page.
 */
package unnamed;

public class SearchQuery {

    public String text;
    public int page;

    public SearchQuery(String text, int page) {
        this.text = text;
        this.page = page;
    }
}
