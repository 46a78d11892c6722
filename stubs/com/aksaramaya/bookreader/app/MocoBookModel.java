/*
 * Holds the six values handed to the constructor, unchanged.
 */
package com.aksaramaya.bookreader.app;

import java.io.Serializable;

/**
 * Stand-in for the reader library's book model, which no registry serves: keeps the values it is handed.
 */
public class MocoBookModel implements Serializable {

    public final String bookId;
    public final String title;
    public final String path;
    public final String url;
    public final String password;
    public final boolean pdf;

    public MocoBookModel(String bookId, String title, String path, String url, String password, boolean pdf) {
        this.bookId = bookId;
        this.title = title;
        this.path = path;
        this.url = url;
        this.password = password;
        this.pdf = pdf;
    }
}
