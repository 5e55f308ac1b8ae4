package app.util.dialogs;

/**
 * The kinds of progress dialog the screens show while they wait for a server.
 */
public enum DialogType {
    DIALOG_TYPE_MAS_REQUEST
}
