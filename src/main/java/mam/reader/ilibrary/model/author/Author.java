/*
 * Empty serializable model, so it can travel as an intent extra.
 */
package mam.reader.ilibrary.model.author;

import java.io.Serializable;

public class Author implements Serializable {}
