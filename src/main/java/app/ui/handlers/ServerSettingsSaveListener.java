/*
 * Saves the server dialog on confirm: it reads seven EditText fields, cleans and defaults the
 * values, then writes them into the controller's current server entry, its config and the
 * ChatSettings store. It then stops and drops the locator and dbHelper, and refreshes audio state
 * when an engine exists. Parsing and the port default come before any write, so every target
 * receives the same final port.
 */
package app.ui.handlers;

import android.content.DialogInterface;
import android.widget.EditText;

import app.controller.AppConfig;
import app.controller.AppController;
import app.chat.client.db.ApiHelper;
import tv.ip.my.activities.MyMainActivity;

import java.util.Objects;

public class ServerSettingsSaveListener implements DialogInterface.OnClickListener {
    /**
     * Persiste as configurações de servidor informadas nos campos do diálogo.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Spaces are stripped from each value. If the port field is empty or not numeric after
        // that, the port counts as 0 (the default port).
        String sipServer = sipServerField.getText().toString().replace(" ", "");
        int port;
        try {
            // Example: " 50 60 " becomes "5060" and parses to 5060, while an empty field or "abc"
            // throws and falls to 0.
            port = Integer.parseInt(portField.getText().toString().replace(" ", ""));
        } catch (NumberFormatException e) {
            port = 0;
        }
        String masServer = masServerField.getText().toString().replace(" ", "");
        String quizServer = quizServerField.getText().toString().replace(" ", "");
        String contentServer = contentServerField.getText().toString().replace(" ", "");

        AppController ctrl = host.controller;
        AppController.ServerType type = host.serverType;

        Objects.requireNonNull(ctrl);

        // Porta 0 usa o valor padrão
        if (port == 0) {
            // A typed 0 and an unparsable field end up the same here, and both store
            // AppConfig.DEFAULT_PORT.
            port = AppConfig.DEFAULT_PORT;
        }
        
        // The quiz server is not written into the current server entry. It goes to config.quizUrl
        // and the settings store at the end.
        ctrl.serverList.current.sipServer = sipServer;
        ctrl.serverList.current.port = port;
        ctrl.serverList.current.masServer = masServer;
        ctrl.serverList.current.contentServer = contentServer;

        ctrl.config.sipServer = sipServer;
        ctrl.config.sipPort = port;

        ApiHelper.ChatSettings.setString("sip_server", sipServer);
        ApiHelper.ChatSettings.setInt("irm_server_port_key", port);
        ApiHelper.ChatSettings.setString("mas_server", masServer);
        ApiHelper.ChatSettings.setString("content_server_key", contentServer);
        // The server type is stored as its enum ordinal, so the meaning of saved values depends on
        // the order of the ServerType constants.
        ApiHelper.ChatSettings.setLong("server_type_key", type.ordinal());

        if (ctrl.apiClient != null) {
            ctrl.apiClient.masServer = masServer;
        }

        // Each helper is stopped before its reference is cleared. The null checks make this a
        // no-op when it is already gone, for example on a second save.
        if (ctrl.locator != null) {
            ctrl.locator.stop();
            ctrl.locator = null;
        }
        if (ctrl.dbHelper != null) {
            ctrl.dbHelper.stop();
            ctrl.dbHelper = null;
        }

        Objects.requireNonNull(ctrl.config);

        if (ctrl.engine != null) {
            ctrl.updateAudioState();
        }

        // The nick fields are stored as typed, without the space stripping used for the server
        // fields, and are not written to ChatSettings here.
        host.controller.config.cssNick = cssField.getText().toString();
        host.controller.config.ppcsNick = ppcsField.getText().toString();
        host.controller.config.quizUrl = quizServer;
        ApiHelper.ChatSettings.setString("quiz_server", quizServer);
    }

    public final MyMainActivity host;
    public final EditText sipServerField;
    public final EditText portField;
    public final EditText masServerField;
    public final EditText quizServerField;
    public final EditText contentServerField;
    public final EditText cssField;
    public final EditText ppcsField;

    public ServerSettingsSaveListener(MyMainActivity host, EditText edtSipServerInternal, EditText edtServerPortInternal, EditText edtMasServerInternal, EditText edtQuizServerInternal, EditText edtContentServerInternal, EditText edtCssNickInternal, EditText edtPpcsNickInternal) {
        this.host = host;
        this.sipServerField = edtSipServerInternal;
        this.portField = edtServerPortInternal;
        this.masServerField = edtMasServerInternal;
        this.quizServerField = edtQuizServerInternal;
        this.contentServerField = edtContentServerInternal;
        this.cssField = edtCssNickInternal;
        this.ppcsField = edtPpcsNickInternal;
    }
}
