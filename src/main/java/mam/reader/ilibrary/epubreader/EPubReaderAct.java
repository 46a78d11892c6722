/*
 * Empty screen class that book preparation starts to show epub files.
 */
package mam.reader.ilibrary.epubreader;

import androidx.fragment.app.FragmentActivity;

public class EPubReaderAct extends FragmentActivity {}
