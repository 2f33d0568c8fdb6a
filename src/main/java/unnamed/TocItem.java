/*
 * Pairs a chapter file with the label shown for it in the contents.
 */
package unnamed;

import java.io.File;

public class TocItem {

    public File file;
    public String title;

    public TocItem(File file, String title) {
        this.file = file;
        this.title = title;
    }
}
