package mam.reader.ilibrary.fragment;

/**
 * Same dialog as SucceedDialogFragment, with nothing added or changed.
 */
public class SucceedDialogFragment2 extends SucceedDialogFragment {}
