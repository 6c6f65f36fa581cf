package com.galdelor.bmidialog;

/**
 * Custom Dialog Types
 */
public enum BMIDialogType {
    /**
     * onCreate uses each constant to choose the window layout.
     */
    DIALOG_ONE_BUTTON,
    DIALOG_TWO_BUTTON,
    DIALOG_PASSWORD
}
