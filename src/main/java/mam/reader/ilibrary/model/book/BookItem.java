/*
 * Serializable wrapper around one Book; the epub reader screen receives it as an extra.
 */
package mam.reader.ilibrary.model.book;

import java.io.Serializable;

public class BookItem implements Serializable {

    private Book book;

    public Book getBook() {
        return book;
    }

    public void setBook(Book book) {
        this.book = book;
    }
}
