/*
 * Plain holder for the int library id of one student entry.
 */
package mam.reader.ilibrary.model.user;

public class Student {

    private int libraryId;

    public int getLibraryId() {
        return libraryId;
    }

    public void setLibraryId(int libraryId) {
        this.libraryId = libraryId;
    }
}
