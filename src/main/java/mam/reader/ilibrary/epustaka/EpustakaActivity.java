/*
 * Empty screen class, started with a serialized ELibrary to show it.
 */
package mam.reader.ilibrary.epustaka;

import androidx.fragment.app.FragmentActivity;

public class EpustakaActivity extends FragmentActivity {}
