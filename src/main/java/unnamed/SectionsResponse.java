/*
 * Holds a list of Sections and returns that same list from its getter.
 */
package unnamed;

import com.bramelia.android.audio.Model.Sections;

import java.util.List;

public class SectionsResponse {

    public List<Sections> sections;

    public List<Sections> getSections() {
        return sections;
    }
}
