/*
 * Serializable book model holding only its numeric id, so intents can carry it.
 */
package mam.reader.ilibrary.model.book;

import java.io.Serializable;

public class Book implements Serializable {

    private long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
