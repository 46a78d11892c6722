/*
 * Empty screen class started to show a prepared PDF with its password.
 */
package mam.reader.ilibrary.pdfreader;

import androidx.fragment.app.FragmentActivity;

public class PDFAct extends FragmentActivity {}
