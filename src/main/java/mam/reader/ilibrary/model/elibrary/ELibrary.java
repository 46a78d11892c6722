/*
 * Empty serializable model passed as the elibrary extra to EpustakaActivity.
 */
package mam.reader.ilibrary.model.elibrary;

import java.io.Serializable;

public class ELibrary implements Serializable {}
