/*
 * Plain holder for an int id; not Serializable, unlike the book models.
 */
package mam.reader.ilibrary.model.olcm;

public class DLS {

    private int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
