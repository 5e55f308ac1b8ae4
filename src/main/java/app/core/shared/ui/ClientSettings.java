package app.core.shared.ui;

/**
 * Settings of the client's session as the login screen chooses them.
 */
public class ClientSettings {

    /** How the user logged in: with a school code or CPF and a birth date (PHONE), or with a nick and password (LOGIN). */
    public enum AuthType {
        PHONE,
        LOGIN
    }
}
