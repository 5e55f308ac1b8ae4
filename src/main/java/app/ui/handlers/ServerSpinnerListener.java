package app.ui.handlers;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import app.controller.AppConfig;
import app.controller.AppController;
import app.chat.client.db.ApiHelper;
import tv.ip.my.activities.MyMainActivity;

import java.util.List;
import java.util.Locale;

/**
 * Fills the server settings fields for the chosen spinner position and sets host.serverType. Only
 * the user-defined option leaves the fields editable.
 */
public class ServerSpinnerListener implements AdapterView.OnItemSelectedListener {

    /**
     * Atualiza os campos de configuração da UI com os dados do servidor selecionado no spinner.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Preenchimento baseado na configuração centralizada do controller
        sipServerField.setText(host.controller.config.getServerName(position));
        portField.setText(String.format(java.util.Locale.ENGLISH, "%d", host.controller.config.getServerPort(position)));

        // Resolução dos endpoints baseada na posição no spinner
        AppConfig config = host.controller.config;

        // The last entry of config.servers takes its URLs from config, and any other entry derives
        // them from config.domain. The MAS and quiz fields get the same derived api URL.
        masServerField.setText(position == config.servers.size() - 1 
            ? config.masUrl 
            : String.format("https://%s-api.streaming.example", config.domain));

        quizServerField.setText(position == config.servers.size() - 1 
            ? config.quizUrl 
            : String.format("https://%s-api.streaming.example", config.domain));

        // URL de conteúdo: valor salvo ou endereço estático padrão
        String contentUrl;
        if (position == config.servers.size() - 1) {
            contentUrl = config.contentUrl;
        } else {
            // A saved value that is null or empty falls back to the static URL built from
            // config.domain.
            contentUrl = ApiHelper.ChatSettings.getString("content_production_base_url_key");
            if (contentUrl == null || contentUrl.isEmpty()) {
                contentUrl = String.format("https://%s-static.streaming.example", config.domain);
            }
        }
        contentServerField.setText(contentUrl);

        // Nicknames fallback
        String cssNick;
        if (position == config.servers.size() - 1) {
            cssNick = config.cssNick;
        } else {
            // Unlike the content URL, only null falls back to the default, so a stored empty nick
            // is kept as empty.
            cssNick = ApiHelper.ChatSettings.getString("css_nick_key");
            if (cssNick == null) {
                cssNick = "css";
            }
        }
        cssField.setText(cssNick);

        String ppcsNick;
        if (position == config.servers.size() - 1) {
            ppcsNick = config.ppcsNick;
        } else {
            ppcsNick = ApiHelper.ChatSettings.getString("ppcs_nick_key");
            if (ppcsNick == null) {
                ppcsNick = "ppcs";
            }
        }
        ppcsField.setText(ppcsNick);

        // Desativa campos por padrão (modo leitura)
        masServerField.setEnabled(false);
        quizServerField.setEnabled(false);
        sipServerField.setEnabled(false);
        portField.setEnabled(false);
        contentServerField.setEnabled(false);
        cssField.setEnabled(false);
        ppcsField.setEnabled(false);

        // Remove o listener de long click
        masServerField.setOnLongClickListener(null);

        // Define o tipo de servidor e habilita campos conforme a seleção
        if (position == 0) {
            // With a single option, position 0 is both first and last. It becomes AUTOMATIC and
            // stays read-only, while the URLs above still come from config.
            host.serverType = AppController.ServerType.AUTOMATIC;
        } else if (position == serverOptions.size() - 1) {
            // This test uses serverOptions.size() while the URL choice above uses
            // config.servers.size(). Both pick the same entry only when the two lists have equal
            // length.
            host.serverType = AppController.ServerType.USER_DEFINED;
            
            // Permite a edição no modo definido pelo usuário
            sipServerField.setEnabled(true);
            portField.setEnabled(true);
            masServerField.setEnabled(true);
            quizServerField.setEnabled(true);
            contentServerField.setEnabled(true);
            cssField.setEnabled(true);
            ppcsField.setEnabled(true);
        } else {
            host.serverType = AppController.ServerType.SPONSORED;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    public final MyMainActivity host;
    public final EditText sipServerField;
    public final EditText portField;
    public final EditText masServerField;
    public final EditText quizServerField;
    public final EditText contentServerField;
    public final EditText cssField;
    public final EditText ppcsField;
    /**
     * Raw list; only its size is read.
     */
    public final List serverOptions;

    public ServerSpinnerListener(MyMainActivity host, EditText edtSipServerInternal, EditText edtServerPortInternal, EditText edtMasServerInternal, EditText edtQuizServerInternal, EditText edtContentServerInternal, EditText edtCssNickInternal, EditText edtPpcsNickInternal, List serverOptions) {
        this.host = host;
        this.sipServerField = edtSipServerInternal;
        this.portField = edtServerPortInternal;
        this.masServerField = edtMasServerInternal;
        this.quizServerField = edtQuizServerInternal;
        this.contentServerField = edtContentServerInternal;
        this.cssField = edtCssNickInternal;
        this.ppcsField = edtPpcsNickInternal;
        this.serverOptions = serverOptions;
    }
}
