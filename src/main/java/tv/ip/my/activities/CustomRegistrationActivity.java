/*
 * Drives the sign-in and sign-up flow on a single ViewAnimator. The views are type selection,
 * student and employee birth-date login, account creation, project login and a loading view, and
 * setScreen records which auth type was chosen. Each submit validates its fields, replaces any
 * progress dialog through cancelPendingRequest and calls authService; the overridden result
 * callbacks dismiss that dialog before acting. A successful login stores a new ApiClient through
 * saveSessionCredentials, shows the loading view for 500 ms and then runs proceedAfterLogin, which
 * normally ends in goToMainScreen. goToMainScreen and onResume open the terms screen while no
 * accepted terms version is stored, and its result re-enters goToMainScreen or proceedAfterLogin.
 */
package tv.ip.my.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import app.controller.ApiCallback;
import app.controller.ApiClient;
import app.controller.ApiRequest;
import app.controller.AppController;
import app.core.shared.data.AuthCallback;
import app.ui.handlers.CustomInvalidNickNotifier;
import app.ui.handlers.CustomNickDuplicateNotifier;
import app.ui.handlers.CustomRegistrationErrorRunnable;
import app.ui.handlers.InvitationNotFoundRunnable;
import app.util.ActivityEvent;
import app.chat.client.db.ApiHelper;
import app.core.shared.ui.CallSettings;
import app.core.shared.ui.ClientSettings;
import app.core.shared.ui.DeviceSession;
import app.util.dialogs.DialogType;
import app.core.shared.ui.DocumentValidator;

import shared.util.text.format.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.ip.aulaam.R;

public class CustomRegistrationActivity extends CallSettings implements DeviceSession.Callback {

    /**
     * Progress dialog for the request in flight. Every submit replaces it through
     * cancelPendingRequest, and every result callback cancels it first, so only one is tracked at
     * a time.
     */
    public DeviceSession pendingRequest;
    /**
     * The error dialog currently on screen; showErrorDialog and onRegisterResponse dismiss it
     * before building a new one, so dialogs do not stack.
     */
    public AlertDialog dialog;

    /**
     * Each constant's index is the ViewAnimator child that setScreen displays, so the order here
     * must match the order of the children in loginViewAnimator.
     */
    public enum ScreenState {
        TYPE_SELECT(0),
        REGISTER_STUDENT(1),
        REGISTER_EMPLOYEE(2),
        CREATE_ACCOUNT(3),
        LOGIN(4),
        LOADING(5);

        public int index;

        ScreenState(int position) {
            index = position;
        }
    }

    public ScreenState currentScreen;
    /**
     * Only one step of history is kept; onBackPressed returns to this screen, and setScreen
     * overwrites it on every switch.
     */
    public ScreenState previousScreen;

    public ViewAnimator viewAnimator;

    /**
     * Loaded from a string resource in setupViews and appended to the typed nick, both for the
     * availability check and for registration, so the filter's 21-character limit applies only to
     * the typed part.
     */
    public String nickSuffix = "";
    public EditText nickThirdPartInput;
    public EditText nameThirdPartInput;
    public Button thirdPartSubmitButton;
    public TextView nickErrorView;
    public ProgressBar nickProgressBar;

    /**
     * Raised just before the date mask calls setText, so the re-entrant onTextChanged that setText
     * triggers only records the digits in lastStudentPassword and does not mask a second time.
     */
    public boolean isEditingStudentPassword = false;
    public EditText studentLoginInput;
    public EditText studentPasswordInput;
    /**
     * Digits of the last masked value. The mask compares the new digit count with this one to tell
     * typing from deleting.
     */
    public String lastStudentPassword = "";


    public boolean isEditingEmployeePassword = false;
    public EditText employeeLoginInput;
    public EditText employeePasswordInput;
    public String lastEmployeePassword = "";

    /**
     * Taps on the type-selection background; from the tenth tap on, the hidden login link is
     * shown. The count is never reset.
     */
    public int typeTapCount = 0;
    public TextView goToLoginLink;

    public EditText projectInput;
    public EditText projectPassword;
    public Button projectSubmitButton;

    public Runnable nickCheckRunnable;
    public TextWatcher nickInputWatcher;
    /**
     * Main-thread handler that debounces the nick availability check by posting nickCheckRunnable
     * with a delay.
     */
    public Handler handler = new Handler();

    /**
     * Set by setScreen and passed to the chat manager in goToMainScreen; it stays null if the user
     * never leaves type selection.
     */
    public ClientSettings.AuthType authType = null;
    /**
     * Raised by setScreen on CREATE_ACCOUNT and cleared only in setupViews, so it stays true for
     * the rest of the activity once that screen has been shown.
     */
    public boolean createAccountFlag = false;
    /**
     * Prevents a second terms screen from being launched on top of the first; set when it is
     * launched and cleared when request code 3 returns.
     */
    public boolean termsActivityOpen = false;

    /**
     * Sends nothing unless the login is an 11-digit CPF that passes DocumentValidator and the
     * password is a DD-MM-YYYY date; each failure shows its own dialog and returns. On success it
     * shows the progress dialog and calls authenticate with the app id resource, and the answer
     * arrives through the result callbacks.
     */
    public void submitEmployeeLogin() {
        final String login = StringUtils.getText(employeeLoginInput);
        final String password = StringUtils.getText(employeePasswordInput);

        // The field's filters already allow only digits and at most 11 of them, so this rejects
        // shorter entries before the checksum check runs.
        if (login.length() != 11) {
            showErrorDialog("", "CPF inválido! Por favor, verifique o seu CPF");
            return;
        }

        if (!DocumentValidator.isValidCpf(login)) {
            showErrorDialog("", "CPF inválido! Por favor, verifique o seu CPF");
            return;
        }

        if (!isValidBirthDate(password)) {
            showErrorDialog("", "Digite como senha sua data de nascimento no formato DD-MM-AAAA");
            return;
        }

        final DialogType type = DialogType.DIALOG_TYPE_MAS_REQUEST;
        // Cancelling before creating dismisses any earlier progress dialog instead of leaving it
        // open behind the new one.
        cancelPendingRequest();
        pendingRequest = DeviceSession.create(this, this, type, 60000);
        DeviceSession.show(pendingRequest, this);
        authService.authenticate(getString(R.string.app_name_id), login, password);

        final InputMethodManager imm = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
        imm.hideSoftInputFromWindow(employeeLoginInput.getWindowToken(), 0);
    }

    /**
     * Final step of every successful path. It defers to the terms screen when needed, hands the
     * chosen auth mode to the chat manager, optionally carries a channel id from the launching
     * intent, and replaces this task with the main activity.
     */
    public final void goToMainScreen() {

        // With no accepted version stored, the terms screen must come first; its OK result in
        // onActivityResult calls this method again.
        final String termsVersion = ApiHelper.instance.getString("accepted_terms_version");

        if (termsVersion == null) {
            openTermsScreen(null, null);
            return;
        }

        if (authType != null) {
            appController.getChatManager().setAuthenticationMode(authType, createAccountFlag);
        }

        String channelId = null;

        // The channel id is read only when the intent carries SINGLE_AUTH_EXTRA; the text "null",
        // in any letter case, is treated the same as a missing value.
        if (this.getIntent().hasExtra("SINGLE_AUTH_EXTRA")) {
            channelId = this.getIntent().getStringExtra("SIP_CHANNEL");
        }

        if (channelId != null && !channelId.equalsIgnoreCase("null")) {
            appController.channelId = channelId;
        }

        final Intent intent = new Intent().setClassName(this, "tv.ip.my.activities.MyMainActivity");
        // Clearing the task removes this activity from the back stack, so pressing back in the
        // main screen does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Does nothing while the activity is closing, and checks again right before showing. A null or
     * empty title leaves the dialog without a title; the single OK button only cancels it.
     */
    public final void showErrorDialog(final String title, final String message) {
        if (isActivityClosing()) return;

        if (dialog != null) {
            dialog.dismiss();
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        if (title != null && !title.isEmpty()) {
            alertDialogBuilder.setTitle(title);
        }
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        if (!isActivityClosing()) {
            dialog = alertDialogBuilder.show();
        }
    }

    /**
     * The dismissal is skipped while the activity is closing, but the reference is cleared in
     * every case, so a later submit always starts a fresh dialog.
     */
    public final void cancelPendingRequest() {
        if (pendingRequest != null) {
            if (!isActivityClosing() && pendingRequest != null) {
                pendingRequest.dismiss();
            }
            pendingRequest = null;
        }
    }

    /**
     * Besides switching the view, records the user's choice: REGISTER_STUDENT and
     * REGISTER_EMPLOYEE set the PHONE auth type, LOGIN sets LOGIN, and CREATE_ACCOUNT raises
     * createAccountFlag. TYPE_SELECT and LOADING leave both values as they were, so going back
     * does not undo an earlier choice.
     */
    public final void setScreen(final ScreenState screen) {

        switch (screen) {
            case REGISTER_STUDENT:
            case REGISTER_EMPLOYEE:
                authType = ClientSettings.AuthType.PHONE;
                break;
            case CREATE_ACCOUNT:
                createAccountFlag = true;
                break;
            case LOGIN:
                authType = ClientSettings.AuthType.LOGIN;
                break;
        }

        // For example, opening LOGIN from TYPE_SELECT leaves previousScreen at TYPE_SELECT, which
        // is where onBackPressed then goes.
        previousScreen = currentScreen;
        currentScreen = screen;
        viewAnimator.setDisplayedChild(screen.index);

    }

    @Override
    public boolean isRegistrationScreen() {
        return true;
    }

    @Override
    public boolean hasSession() {
        return appController.isSessionReady();
    }

    @Override
    public boolean isForced(final boolean reset) {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A user who already has a session skips the forms and goes straight to proceedAfterLogin.
        if (hasSession()) {
            proceedAfterLogin();
        }
    }

    @Override
    public void setupViews() {
        // Makes an authentication failure show up as an error dialog on this activity.
        authCallback = new AuthFailureCallback(this, this);
        setContentView(R.layout.custom_activity_registration);

        viewAnimator = (ViewAnimator) findViewById(R.id.loginViewAnimator);

        //Initial call is ALWAYS Register type selection

        createAccountFlag = false;
        setScreen(ScreenState.TYPE_SELECT);

        final Button studentButton = findViewById(R.id.btn_student);
        final Button docentButton = findViewById(R.id.btn_employee);

        studentButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setScreen(ScreenState.REGISTER_STUDENT);
            }
        });

        docentButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setScreen(ScreenState.REGISTER_EMPLOYEE);
            }
        });

        // Taps land on the background of the type-selection view; the link only appears, it is
        // never hidden again.
        findViewById(R.id.select_type_root_view).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                typeTapCount++;
                if (typeTapCount >= 10) goToLoginLink.setVisibility(View.VISIBLE);
            }
        });

        goToLoginLink = (TextView) findViewById(R.id.btn_go_to_login);
        goToLoginLink.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setScreen(ScreenState.LOGIN);
            }
        });
        goToLoginLink.setVisibility(View.GONE);

        //STUDENT REGISTRATION

        final ImageButton backFromStudentRegister = findViewById(R.id.btn_back_reg_student);
        backFromStudentRegister.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setScreen(ScreenState.TYPE_SELECT);
            }
        });

        studentLoginInput = findViewById(R.id.student_login_input);
        studentPasswordInput = findViewById(R.id.student_password_input);

        // Shared by the student and employee login fields. If any character of the inserted text
        // is not a digit, the whole insertion is dropped by returning an empty string; returning
        // null keeps the input as typed. Pasting "12a", for example, inserts nothing.
        final InputFilter digitsFilter = new InputFilter() {
            public CharSequence filter(CharSequence source, int start,
                                       int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (!Character.isDigit(source.charAt(i))) {
                        return "";
                    }
                }
                return null;
            }
        };

        studentLoginInput.setFilters(new InputFilter[]{digitsFilter, new InputFilter.LengthFilter(30)});

        // Formats the password as a DD-MM-YYYY birth date while the user types. Only digits are
        // used, dashes are inserted by the mask, and anything after the eighth digit is dropped
        // because the loop ends with the mask.
        studentPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String input = s.toString();
                String output = "";

                // The mask works from digits alone, so "12-3" becomes "123" before it is
                // reformatted.
                input = input.replaceAll("[^0-9]*", "");

                if (isEditingStudentPassword) {
                    lastStudentPassword = input;
                    isEditingStudentPassword = false;
                    return;
                }

                // Typing "1", "2", "3" in turn gives "1", then "12-" (the digit count grew from 1
                // to 2, so the dash is added right away), then "12-3". Eight digits give
                // "12-34-5678".
                char[] mask = "##-##-####".toCharArray();
                int index = 0;

                try {
                    for (char m : mask) {
                        // A dash is written when digits were added, or when digits were removed
                        // but more digits remain after this position. Otherwise the next digit is
                        // taken, and running out of digits throws, which ends the loop. Deleting
                        // from "12-3" (last digits "123") leaves "12": at the dash index equals 2,
                        // so charAt(2) throws and the result is "12", without a trailing dash.
                        if (m != '#' && input.length() > lastStudentPassword.length()
                                || m != '#' && input.length() < lastStudentPassword.length()
                                && input.length() != index) {
                            output += m;
                            continue;
                        }

                        output += input.charAt(index);
                        index++;
                    }
                } catch (Exception e) {
                    // mask is filled as far as the typed digits go
                }

                // Set before setText because setText calls this listener again at once, and that
                // inner call must only record the digits.
                isEditingStudentPassword = true;
                studentPasswordInput.setText(output);
                // Keeps the caret at the end after the text has been replaced.
                studentPasswordInput.setSelection(output.length());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The keyboard's send action submits the same way as the button.
        studentPasswordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    submitStudentLogin();
                    return true;
                }
                return false;
            }
        });

        final Button studentSubmitButton = findViewById(R.id.student_login_btn);
        studentSubmitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                submitStudentLogin();
            }
        });

        final TextView studentNotRegisteredButton = findViewById(R.id.student_forgot_ra_btn);
        final TextView studentForgotPasswordButton = findViewById(R.id.student_forgot_pwd_btn);
        final TextView instruction = findViewById(R.id.student_instruction_txt);
        // A failure while building the HTML instruction leaves the text from the layout in place.
        try {
            instruction.setText(Html.fromHtml(getString(R.string.third_part_student_instruction)));
            instruction.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception ignored) {
        }

        // Links that the layout leaves without text are hidden instead of being shown empty.
        if (studentForgotPasswordButton.getText().toString().isEmpty()) {
            studentForgotPasswordButton.setVisibility(View.GONE);
        }
        if (studentNotRegisteredButton.getText().toString().isEmpty()) {
            studentNotRegisteredButton.setVisibility(View.GONE);
        }

        studentForgotPasswordButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty URL resource makes the tap do nothing; otherwise the page opens through
                // a chooser.
                String url = getString(R.string.url_third_part_forgot_password);
                if (url.isEmpty()) return;
                Uri webpage = Uri.parse(url);

                Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
                webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(webIntent, "Abrir com ..."));
            }
        });

        studentNotRegisteredButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the forgot-password link but with the forgot-user URL resource.
                String url = getString(R.string.url_third_part_forgot_user);
                if (url.isEmpty()) return;
                Uri webpage = Uri.parse(url);

                Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
                webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(webIntent, "Abrir com ..."));
            }
        });

        //EMPLOYEE REGISTRATION

        final ImageButton backFromEmployeeRegister = findViewById(R.id.btn_back_reg_employee);
        backFromEmployeeRegister.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setScreen(ScreenState.TYPE_SELECT);
            }
        });

        employeeLoginInput = findViewById(R.id.employee_login_input);
        // Limits the field to 11 digits, the length submitEmployeeLogin requires.
        employeeLoginInput.setFilters(new InputFilter[]{digitsFilter, new InputFilter.LengthFilter(11)});
        employeePasswordInput = findViewById(R.id.employee_password_input);

        employeePasswordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    submitEmployeeLogin();
                    return true;
                }
                return false;
            }
        });

        // The same date mask as the student password, working on its own flag and last-value
        // fields.
        employeePasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String input = s.toString();
                String output = "";

                input = input.replaceAll("[^0-9]*", "");

                if (isEditingEmployeePassword) {
                    lastEmployeePassword = input;
                    isEditingEmployeePassword = false;
                    return;
                }

                char[] mask = "##-##-####".toCharArray();
                int index = 0;

                try {
                    for (char m : mask) {
                        if (m != '#' && input.length() > lastEmployeePassword.length()
                                || m != '#' && input.length() < lastEmployeePassword.length()
                                && input.length() != index) {
                            output += m;
                            continue;
                        }

                        output += input.charAt(index);
                        index++;
                    }
                } catch (Exception e) {
                    // mask is filled as far as the typed digits go
                }

                isEditingEmployeePassword = true;
                employeePasswordInput.setText(output);
                employeePasswordInput.setSelection(output.length());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        final Button employeeSubmitButton = findViewById(R.id.employee_login_btn);
        employeeSubmitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                submitEmployeeLogin();
            }
        });

        final TextView employeeForgotPasswordButton = findViewById(R.id.employee_forgot_pwd_btn);
        final TextView employeeInstruction = findViewById(R.id.employee_instruction_txt);
        try {
            employeeInstruction.setText(Html.fromHtml(getString(R.string.third_part_employee_instruction)));
            employeeInstruction.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception ignored) {
        }

        if (employeeForgotPasswordButton.getText().toString().isEmpty()) {
            employeeForgotPasswordButton.setVisibility(View.GONE);
        }

        employeeForgotPasswordButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = getString(R.string.url_third_part_forgot_password);
                if (url.isEmpty()) return;
                Uri webpage = Uri.parse(url);

                Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
                webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(webIntent, "Abrir com ..."));
            }
        });


        // FIRST STEP USER REGISTRATION

        nickThirdPartInput = (EditText) findViewById(R.id.registerNickThirdPart);
        nameThirdPartInput = (EditText) findViewById(R.id.registerNameThirdPart);
        thirdPartSubmitButton = (Button) findViewById(R.id.registerSubmitThirdPart);
        nickErrorView = (TextView) findViewById(R.id.error_profile_nickname_third_part);
        nickProgressBar = (ProgressBar) findViewById(R.id.progress_profile_nickname_third_part);

        // The first character typed at the start of the field must be a letter or an underscore;
        // every character must be a letter, a digit or an underscore. A chunk with any other
        // character is dropped whole, so typing "9" into the empty field is refused.
        final InputFilter nickFilter = new InputFilter() {
            @Override
            public CharSequence filter(final CharSequence source, final int start, final int end, final Spanned dest, final int dstart, final int dend) {
                for (int i = start; i < end; ++i) {
                    final char current = source.charAt(i);
                    if (dstart == 0 && i == 0 && !Character.isLetter(current) && current != '_') {
                        return "";
                    }
                    if (!Character.isLetterOrDigit(current) && current != '_') {
                        return "";
                    }
                }
                return null;
            }
        };

        nickThirdPartInput.setFilters(new InputFilter[]{nickFilter, new InputFilter.LengthFilter(21)});

        nickSuffix = getString(R.string.nick_third_part_suffix);

        // Checks the typed nick plus the suffix. A success response with status 404 shows the nick
        // as available; any other success status only hides the progress bar, and an error shows
        // it as taken. All UI changes are posted with runOnUiThread.
        nickCheckRunnable = new Runnable() {
            public void run() {
                appController.apiService.checkNickname(nickThirdPartInput.getText().toString().concat(nickSuffix), new ApiCallback() {
                    @Override
                    public void onSuccess(final ApiRequest response, Object obj, ActivityEvent.NotificationType type) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (response != null && response.statusCode == 404) {
                                    showNickHint(CustomRegistrationActivity.this, R.color.nick_hint_success, R.string.nick_hint_available);
                                }
                                nickProgressBar.setVisibility(View.GONE);
                            }
                        });
                    }

                    @Override
                    public void onError(Object err, ActivityEvent.NotificationType type) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showNickHint(CustomRegistrationActivity.this, R.color.nick_hint_error, R.string.nick_hint_unavailable);
                                nickProgressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                });
            }
        };

        nickInputWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // With five or more characters, every change cancels the pending check and posts a
                // new one 1000 ms later, so only the last edit within a second sends a request. An
                // empty field clears the hint; one to four characters show the too-short hint and
                // cancel any pending check.
                if (s.length() >= 5) {
                    nickErrorView.setVisibility(View.GONE);
                    nickProgressBar.setVisibility(View.VISIBLE);

                    //Reset the timer
                    handler.removeCallbacks(nickCheckRunnable);
                    handler.postDelayed(nickCheckRunnable, 1000);

                    nickErrorView.setVisibility(View.GONE);
                } else if (s.length() == 0) {
                    handler.removeCallbacks(nickCheckRunnable);
                    nickErrorView.setVisibility(View.GONE);
                    nickProgressBar.setVisibility(View.GONE);
                } else {
                    handler.removeCallbacks(nickCheckRunnable);
                    showNickHint(CustomRegistrationActivity.this, R.color.nick_hint_error, R.string.nick_hint_too_short);
                    nickProgressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(final Editable s) {
            }
        };
        nickThirdPartInput.addTextChangedListener(nickInputWatcher);

        //AUTO INSERT LAST USER DATA

        String lastNick = "";

        // Fills the name field with the nickname of the current ApiClient; if reading it throws,
        // the empty default is used and the field is left as it is.
        try {
            lastNick = appController.session.apiClient.nickname;
        } catch (Exception ignored) {
        }

        if (lastNick != null) {
            nameThirdPartInput.setText(lastNick);
        }

        // Checks the nick and the name through appController before showing the progress dialog.
        // Registration uses the nick plus the suffix and the password and device token of the
        // current ApiClient; the answer arrives in onRegisterResponse.
        thirdPartSubmitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {

                final String nickname = StringUtils.getText(nickThirdPartInput);
                final String name = StringUtils.getText(nameThirdPartInput);

                if (!appController.isValidName(nickname)) {
                    showErrorDialog(getResources().getString(R.string.invalid_nick),
                            getResources().getString(R.string.invalid_nick_message));
                    return;
                }

                if (!appController.isLongEnough(name)) {
                    showErrorDialog(getResources().getString(R.string.invalid_name),
                            getResources().getString(R.string.invalid_name_message));
                    return;
                }

                final DialogType type = DialogType.DIALOG_TYPE_MAS_REQUEST;
                cancelPendingRequest();
                pendingRequest = DeviceSession.create(CustomRegistrationActivity.this, CustomRegistrationActivity.this, type, 60000);
                DeviceSession.show(pendingRequest, CustomRegistrationActivity.this);

                final ApiClient apiClient = appController.session.apiClient;
                final String fullNick = nickname.concat(nickSuffix);
                authService.registerUser(fullNick, name, null, apiClient.password, apiClient.deviceToken, apiClient.password);

                final InputMethodManager imm = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
                imm.hideSoftInputFromWindow(nameThirdPartInput.getWindowToken(), 0);
            }
        });

        // SELECTOR PHONE REGISTRATION

        final TextView switchPhoneRegistration = (TextView) findViewById(R.id.loginSwitchPhoneRegistrationTxt);
        switchPhoneRegistration.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setScreen(ScreenState.TYPE_SELECT);
            }
        });

        // SELECTOR LOGIN REGISTRATION

        final TextView switchLoginRegistration = (TextView) findViewById(R.id.loginSwitchPhoneRegistrationTxt2);
        // The phone-registration switch becomes a back link to type selection, and the second
        // switch is hidden.
        switchPhoneRegistration.setText(R.string.back);
        switchLoginRegistration.setVisibility(View.GONE);

        final TextView nick_label = findViewById(R.id.nick_label);
        nick_label.setText("Usuário StreamBox (nick)");

        // Acts only while the login screen is shown.
        switchLoginRegistration.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentScreen != ScreenState.LOGIN) return;
                setScreen(ScreenState.TYPE_SELECT);
            }
        });

        // SIGN IN

        projectInput = (EditText) findViewById(R.id.loginProjectInput);
        // Project login names may contain letters, digits and the listed punctuation, up to 24
        // characters; a chunk with any other character is dropped whole.
        projectInput.setFilters(new InputFilter[]{new InputFilter() {
            public CharSequence filter(CharSequence src, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    char c = src.charAt(i);
                    if (!(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '[' || c == ']' || c == '\\' || c == '^' || c == '{' || c == '}' || c == '|' || c == '`' || c == '<' || c == '>')) {
                        return "";
                    }
                }
                return null;
            }
        }, new InputFilter.LengthFilter(24)});


        projectPassword = (EditText) findViewById(R.id.loginProjectPassword);

        projectPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    submitProjectLogin();
                    return true;
                }
                return false;
            }
        });

        projectSubmitButton = (Button) findViewById(R.id.loginProjectSubmit);
        projectSubmitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                submitProjectLogin();
            }
        });
    }

    /**
     * Requires a non-empty student code and a DD-MM-YYYY password, then authenticates with the app
     * id resource the same way as submitEmployeeLogin.
     */
    public void submitStudentLogin() {
        final String login = StringUtils.getText(studentLoginInput);
        final String password = StringUtils.getText(studentPasswordInput);

        if (login.length() < 1) {
            showErrorDialog("", "Preencha corretamente o campo Código do SIGEAM");
            return;
        }

        if (!isValidBirthDate(password)) {
            showErrorDialog("", "Digite como senha sua data de nascimento no formato DD-MM-AAAA");
            return;
        }

        final DialogType type = DialogType.DIALOG_TYPE_MAS_REQUEST;
        cancelPendingRequest();
        pendingRequest = DeviceSession.create(this, this, type, 60000);
        DeviceSession.show(pendingRequest, this);
        authService.authenticate(getString(R.string.app_name_id), login, password);

        final InputMethodManager imm = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
        imm.hideSoftInputFromWindow(studentLoginInput.getWindowToken(), 0);
    }

    /**
     * Both fields need at least 3 characters. The inputs and the button are disabled until
     * onProjectLoginResult, or a failed onSessionError while the login screen is shown, enables
     * them again.
     */
    public void submitProjectLogin() {

        final String nickname = StringUtils.getText(projectInput);
        final String password = StringUtils.getText(projectPassword);

        if (nickname.length() < 3) {
            showErrorDialog("", getResources().getString(R.string.dialog_nick_short));
            return;
        }

        if (password.length() < 3) {
            showErrorDialog("", getResources().getString(R.string.dialog_password_short));
            return;
        }

        projectInput.setEnabled(false);
        projectPassword.setEnabled(false);
        projectSubmitButton.setEnabled(false);

        final DialogType type = DialogType.DIALOG_TYPE_MAS_REQUEST;
        cancelPendingRequest();
        pendingRequest = DeviceSession.create(this, this, type, 60000);
        DeviceSession.show(pendingRequest, this);
        authService.login(nickname, password);

        final InputMethodManager imm = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
        imm.hideSoftInputFromWindow(projectInput.getWindowToken(), 0);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Opens the terms screen whenever no accepted version is stored; the termsActivityOpen
        // guard keeps returning to this activity from launching it twice.
        final String termsVersion = ApiHelper.instance.getString("accepted_terms_version");
        if (termsVersion == null) {
            openTermsScreen(null, null);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Request code 3 is the terms screen opened by openTermsScreen; request code 2 leads
        // straight to proceedAfterLogin.
        switch (requestCode) {
            case 3:
                termsActivityOpen = false;

                // Accepting the terms resumes the interrupted flow at goToMainScreen, which now
                // finds a stored version.
                if (resultCode == RESULT_OK) {
                    if (AppController.debugLogging) {
                        Log.d("http", "onAcceptedTerms: ");
                    }
                    goToMainScreen();
                    return;
                } else if (resultCode == MyAcceptTerms.RESULT_DECLINED) {
                    finish();
                    System.exit(0);
                    return;
                } else if (!hasSession()) {
                    return;
                }
                // with a session the flow continues like request 2

            case 2:
                proceedAfterLogin();
                break;
        }
    }

    public final void openTermsScreen(final String newVersion, final String url) {

        // Ignored while a terms screen launched from here has not yet returned its result.
        if (termsActivityOpen) return;

        final Intent intent = new Intent(this, MyAcceptTerms.class);

        intent.putExtra("revision", (String) null);
        intent.putExtra("url", (String) null);

        startActivityForResult(intent, 3);

        termsActivityOpen = true;
    }


    @Override
    public void onProjectLoginResult(final String token, final String login, final String password, final ActivityEvent params, final ApiRequest request) {
        cancelPendingRequest();

        if (request == null) {

            if (login == null || password == null || token == null) {
                if (!isActivityClosing()) Toast.makeText(this, R.string.server_error, Toast.LENGTH_SHORT).show();
            } else {
                // Returns the terms version read before the preference store is recreated, so it
                // can be written back below.
                final String termsVersion = saveSessionCredentials(token, login, password);

                setScreen(ScreenState.LOADING);

                new Handler(getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        appController.resetAll();

                        // Restores the accepted terms version in the new store, so the check in
                        // goToMainScreen still finds it.
                        ApiHelper.instance.putString("accepted_terms_version", termsVersion);

                        final String userNick = params.userId;
                        if (userNick != null && !userNick.isEmpty()) {
                            appController.session.apiClient.setNickname(userNick, true);
                        }
                        appController.session.apiClient.setAdmin(params.isAdmin, true);

                        proceedAfterLogin();
                    }
                }, 500);
            }
        } else {
            showErrorDialog("", getResources().getString(R.string.dialog_invalid_user));
        }
        // Runs in every branch, including success, undoing the disabling done in
        // submitProjectLogin.
        projectInput.setEnabled(true);
        projectPassword.setEnabled(true);
        projectSubmitButton.setEnabled(true);
    }

    @Override
    public void onEmployeeLoginResult(final String token, final String login, final String password, final ActivityEvent params, final ApiRequest request) {

    }

    @Override
    public void onLoginResult(String token, String login, String password, final ActivityEvent params, final ApiRequest request) {
        cancelPendingRequest();
        if (request == null) {

            if (login == null || password == null || token == null) {
                if (!isActivityClosing()) Toast.makeText(this, R.string.server_error, Toast.LENGTH_SHORT).show();
            } else {
                final String termsVersion = saveSessionCredentials(token, login, password);
                appController.session.apiClient.setAdmin(true, true);
                setScreen(ScreenState.LOADING);
                new Handler(getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        appController.resetAll();
                        ApiHelper.instance.putString("accepted_terms_version", termsVersion);
                        proceedAfterLogin();
                    }
                }, 500);
            }
        } else {
            showErrorDialog("", getResources().getString(R.string.dialog_invalid_user));
        }
    }

    @Override
    public void onThirdPartLoginResult(final String token, final String login, final String password, final ActivityEvent params, final ApiRequest request) {
        cancelPendingRequest();

        if (request == null) {

            if (login == null || password == null || token == null) {
                if (!isActivityClosing()) Toast.makeText(this, R.string.server_error, Toast.LENGTH_SHORT).show();
            } else {

                final String termsVersion = saveSessionCredentials(token, login, password);

                setScreen(ScreenState.LOADING);

                new Handler(getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        appController.resetAll();
                        ApiHelper.instance.putString("accepted_terms_version", termsVersion);

                        final String userNick = params.userId;
                        if (userNick != null && !userNick.isEmpty()) {
                            appController.session.apiClient.setNickname(userNick, true);
                        }
                        appController.session.apiClient.setAdmin(params.isAdmin, true);

                        if (userNick != null) {
                            nameThirdPartInput.setText(userNick);
                        }

                        proceedAfterLogin();
                        appController.getChatManager().setLoading(true);
                    }
                }, 500);

            }
        } else {
            try {
                // Status 401 and 403 have their own messages, and every other code gets the
                // generic one; any exception here, such as a missing resource, falls back to the
                // generic message.
                final int code = request.statusCode;
                final String error = (code == 401 ? getResources().getString(R.string.third_part_http_error_401) :
                        (code == 403 ? getResources().getString(R.string.third_part_http_error_403) :
                                getResources().getString(R.string.dialog_third_part_login_failed)));
                showErrorDialog("", error);
            } catch (final Exception e) {
                showErrorDialog("", getResources().getString(R.string.dialog_third_part_login_failed));
            }
            appController.getChatManager().setLoading(false);
        }
    }

    @Override
    public void onPreLogin(final ActivityEvent params, final ApiRequest request) {

    }

    @Override
    public void onRegisterResponse(final String token, final String email, final String phone, final String phoneCode, final String photoSha, final String login, final String country, final boolean isDevice, final ActivityEvent params, final ApiRequest request) {
        cancelPendingRequest();

        if (request == null) {
            if (token == null || token.isEmpty()) {
                final String nick = appController.getNickname();
                if (nick != null && !nick.isEmpty()) {
                    // The watcher is removed first, so setting the known nick does not start an
                    // availability check; the field is then locked and focus moves to the name.
                    nickThirdPartInput.removeTextChangedListener(nickInputWatcher);
                    nickThirdPartInput.setEnabled(false);
                    nickThirdPartInput.setActivated(false);
                    nickThirdPartInput.setFocusable(false);
                    nickThirdPartInput.setText(nick);
                    nameThirdPartInput.requestFocus();
                }

                setScreen(ScreenState.CREATE_ACCOUNT);
            } else {
                // The token value is stored as the nickname, followed by the admin flag and
                // whichever of email, phone and country were returned.
                appController.session.apiClient.setNickname(token, true);
                appController.session.apiClient.setAdmin(params.isAdmin, true);
                if (email != null) {
                    appController.session.apiClient.setEmail(email, true);
                }
                if (phone != null) {
                    appController.session.apiClient.setPhone(phone, true);
                }
                if (phoneCode != null) {
                    final String code;
                    // A leading plus sign is dropped, so "+1" is stored as "1".
                    if (phoneCode.startsWith("+")) {
                        code = phoneCode.substring(1);
                    } else {
                        code = phoneCode;
                    }
                    appController.session.apiClient.setCountry(code, true);
                }
                goToMainScreen();
            }
        } else {

            try {

                // Handles field errors such as a duplicate nick or an expired token; a body that
                // is not a JSON array is only logged.
                final JSONArray errors = new JSONArray(request.body.toString());
                handleServerErrors(errors);

            } catch (Exception e) {
                e.printStackTrace();
            }

            if (dialog != null) {
                dialog.dismiss();
            }

            // This retry dialog is shown after the error array has been handled, whatever it
            // contained. Retrying shows a new progress dialog and fetches the user info with the
            // stored login and device token.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(getResources().getString(R.string.app_name));
            alertDialogBuilder.setMessage(getResources().getString(R.string.dialog_server_error));
            alertDialogBuilder.setNegativeButton("Tentar novamente", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    final DialogType type = DialogType.DIALOG_TYPE_MAS_REQUEST;
                    cancelPendingRequest();
                    pendingRequest = DeviceSession.create(CustomRegistrationActivity.this, CustomRegistrationActivity.this, type, 60000);
                    DeviceSession.show(pendingRequest, CustomRegistrationActivity.this);
                    final String savedLogin = appController.getLogin();
                    final String deviceToken = appController.getDeviceToken();
                    authService.api.fetchUserInfo(savedLogin, deviceToken, 0, 0);
                }
            });

            if (!isActivityClosing()) {
                dialog = alertDialogBuilder.show();
            }
        }
    }

    /**
     * Stores a new account, recreates the preference store and returns the terms version accepted before.
     */
    public final String saveSessionCredentials(final String token, final String login, final String password) {
        // Read before the store is replaced, because the value would otherwise not be carried over
        // to the new store.
        final String termsVersion = ApiHelper.instance.getString("accepted_terms_version");
        final ApiClient apiClient = new ApiClient(token, password, login, "", "", false, true);
        appController.session.apiClient = apiClient;
        apiClient.setLoggedIn(true, true);
        // The old instance is dropped and a new one is initialised from the application.
        if (ApiHelper.instance != null) {
            ApiHelper.instance = null;
        }
        ApiHelper.init(AppController.instance.application);
        return termsVersion;
    }

    @Override
    public void proceedAfterLogin() {
        appController.updateStatus();

        if (appController.isHidden()) {
            setScreen(ScreenState.CREATE_ACCOUNT);
            return;
        }

        final String nick = appController.session.apiClient.nickname;

        if (nick == null || nick.isEmpty()) {
            final ApiClient apiClient = appController.session.apiClient;
            apiClient.setNickname(apiClient.login, true);
        }

        goToMainScreen();
    }

    /**
     * Needs exactly two digits, a dash, two digits, a dash and four digits. The day is checked
     * against 1–31 whatever the month, the month against 1–12 and the year against 1900–2099, so
     * "05-13-1990" fails on the month.
     */
    public final boolean isValidBirthDate(final String date) {
        if (date.length() != 10) return false;
        if (!date.matches("[\\d]{2}-[\\d]{2}-[\\d]{4}")) return false;

        try {
            String[] dateSplit = date.split("-");
            int day = Integer.parseInt(dateSplit[0]);
            if (day < 1 || day > 31) return false;
            int month = Integer.parseInt(dateSplit[1]);
            if (month < 1 || month > 12) return false;
            int year = Integer.parseInt(dateSplit[2]);
            if (year < 1900 || year > 2099) return false;
            return true;
        } catch (Exception ignored) {
        }

        return true;
    }

    /**
     * Static so the nick check callbacks and the notifier classes can update the hint through the
     * activity they are given.
     */
    public static void showNickHint(final CustomRegistrationActivity activity, final int colorRes, final int stringRes) {
        activity.nickErrorView.setText(activity.getString(stringRes));
        activity.nickErrorView.setTextColor(AppController.getColorCompat(activity, colorRes));
        activity.nickErrorView.setVisibility(View.VISIBLE);
    }

    /**
     * Walks the server's error objects in order and skips any without both "field" and "cause". A
     * missing device or wrong credentials clears the session, relaunches registration and stops at
     * once; nick and token errors show their own notices and the loop goes on. An exception while
     * reading the array shows the generic registration error.
     */
    public final void handleServerErrors(JSONArray jsonArray) {
        try {

            for (int i = 0; i < jsonArray.length(); i++) {

                final JSONObject object = jsonArray.getJSONObject(i);

                if (!object.has("field") || !object.has("cause"))
                    continue;

                if (object.getString("field").equalsIgnoreCase("device_id") && object.getString("cause").equalsIgnoreCase("not found")) {
                    appController.session.apiClient.clearSession();
                    appController.launchRegistration(CustomRegistrationActivity.this);
                    finish();
                    return;
                }

                // Matched on the cause alone, whatever the field.
                if (object.getString("cause").equals("wrong credentials")) {
                    appController.session.apiClient.clearSession();
                    appController.launchRegistration(CustomRegistrationActivity.this);
                    finish();
                    return;
                }

                if (object.getString("field").equals("nick")) {
                    if (object.getString("cause").equals("duplicate")) {
                        runOnUiThread(new CustomNickDuplicateNotifier(this));
                    } else if (object.getString("cause").equals("invalid")) {
                        runOnUiThread(new CustomInvalidNickNotifier(this));
                    } else {
                        showErrorDialog("", getString(R.string.unknow_error_101));
                    }
                }

                if (object.getString("field").equals("token")) {
                    if (object.getString("cause").equals("expired")) {
                        runOnUiThread(new InvitationNotFoundRunnable(this));
                    }
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
            runOnUiThread(new CustomRegistrationErrorRunnable(this));
        }
    }

    @Override
    public void onErrorResponse(final ActivityEvent params, final ApiRequest request) {

        cancelPendingRequest();

        if (request != null) {
            // an empty response body is treated as a successful login
            if (request.errorMessage == null || !request.errorMessage.equals("org.json.JSONException: End of input at character 0 of ")) {
                if (request.errorMessage != null && request.errorMessage.contains("UnknownHostException")) {
                    showErrorDialog("", getString(R.string.networkError));
                } else {
                    if (request.body != null) {
                        try {
                            JSONArray jsonArray = new JSONArray(request.body.toString());
                            handleServerErrors(jsonArray);
                        } catch (Exception e) {
                            e.printStackTrace();
                            showErrorDialog("", getString(R.string.unknow_error_102));
                        }
                    } else {
                        showErrorDialog("", getString(R.string.unknow_error_103));
                    }
                }
                return;
            }
        }
        appController.session.apiClient.setToken(params.token, true);
        appController.session.apiClient.setAdmin(params.isAdmin, true);
        appController.session.apiClient.setNickname(params.userId, true);
        proceedAfterLogin();
    }

    @Override
    public void onSessionError(final DeviceSession session, final boolean failed) {
        if (isActivityClosing()) return;

        if (failed) {
            Toast.makeText(this, R.string.dialog_server_error, Toast.LENGTH_LONG).show();

            if (currentScreen == ScreenState.LOGIN) {
                projectInput.setEnabled(true);
                projectPassword.setEnabled(true);
                projectSubmitButton.setEnabled(true);
            }
        }
    }

    @Override
    public AuthCallback createAuthCallback() {
        return new AuthFailureCallback(this, this);
    }

    @Override
    public void onBackPressed() {
        if (currentScreen == ScreenState.LOADING) {
            return;
        }
        if (currentScreen == ScreenState.TYPE_SELECT || currentScreen == ScreenState.CREATE_ACCOUNT) {
            return;
        }

        if (previousScreen != null) setScreen(previousScreen);
        else setScreen(ScreenState.TYPE_SELECT);
    }
}
