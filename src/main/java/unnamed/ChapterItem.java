/*
 * Pairs a page number with a float fraction as public fields.
 */
package unnamed;

public class ChapterItem {

    public int page;
    public float fraction;

    public ChapterItem(int page, float fraction) {
        this.page = page;
        this.fraction = fraction;
    }
}
