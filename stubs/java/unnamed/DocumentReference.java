// Stand-in for Cloud Firestore's DocumentReference: the id of an added document.
package unnamed;

public class DocumentReference {
    private final String id;

    public DocumentReference(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
