package mam.reader.ilibrary.fragment;

/**
 * Same dialog as SucceedDialogFragment; the subclass adds no behaviour.
 */
public class SucceedDialogFragment3 extends SucceedDialogFragment {}
