/*
 * Shows and edits the user's profile (first name, last name, team name, team color, language) and
 * five notification preferences, then posts the changes to two API endpoints. onCreateView binds
 * the widgets, builds the language and color spinners, and sets up a blacklist validator over the
 * three text fields. onResume subscribes to the user data and the preference node through a
 * listener gate, whose combined callback copies the loaded values into the widgets via
 * currentSettings. Each edit, checkbox click or spinner change runs checkDirty, which compares the
 * widgets with the cached values and, when dirtiness flips, redraws the options menu to show the
 * edit_actions menu. Saving a new locale restarts the main activity instead of going back.
 */
package ca.rennevan.kickofflegends.fragments.maincontents;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import ca.rennevan.kickofflegends.KolMainActivity;
import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.adapters.TeamColorSelectorAdapter;
import ca.rennevan.kickofflegends.extensions.LocaleHelper;
import ca.rennevan.kickofflegends.fragments.bases.KolMainContentFragment;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.tools.BlackListWordValidator;
import ca.rennevan.kickofflegends.tools.DataMgr;

import com.android.volley.Request;
import com.android.volley.Response;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends KolMainContentFragment {
    private EditText firstName;
    private EditText lastName;
    private EditText teamName;
    private Spinner teamColorSelector;
    private Spinner languageSelector;
    CheckBox cbNotificationPreferenceObjectiveCompleted;
    CheckBox cbNotificationPreferenceTrainingCompleted;
    CheckBox cbNotificationPreferenceChallengeExired;
    CheckBox cbNotificationPreferenceFriendRequest;
    CheckBox cbNotificationPreferenceFriendRequestAccepted;

    /**
     * Values from the last user data callback; isDirty compares the widgets against these, and
     * currentSettings and cancel put them back into the widgets.
     */
    private String myFirstName;
    private String myLastName;
    private String myTeamName;
    private String currentLocale;
    private String myAvatar;
    /**
     * Rows of {locale code, display label}, in the same order as the language spinner's items, so
     * a spinner position maps straight to a code.
     */
    private String[][] localesInfo;
    /**
     * Team color kept as a position in the team color spinner and compared directly with
     * getSelectedItemPosition.
     */
    private int myTeamTheme;
    private int myId;
    private int myTeamId;

    /**
     * The "user_preferences" object from the preference node. It stays null until loaded, and
     * while null the checkboxes are left out of both restoring and dirty checks.
     */
    private JSONObject userPreferencesData;
    private KolData.SimpleJSONObjectNode userPreferencesNode;

    private BlackListWordValidator blacklistWordValidator;

    /**
     * State last shown in the options menu; each flag changes only alongside
     * invalidateOptionsMenu, so onCreateOptionsMenu always redraws from current values.
     */
    private boolean fieldsAreDirty;
    private boolean fieldsAreValid;

    View rootView;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        setHasOptionsMenu(true);
        kolData.isActive = true;

        firstName = (EditText)rootView.findViewById(R.id.firstName);
        lastName = (EditText)rootView.findViewById(R.id.lastName);
        teamName = (EditText)rootView.findViewById(R.id.teamName);
        cbNotificationPreferenceObjectiveCompleted = (CheckBox)rootView.findViewById(R.id.NotificationPreferenceObjectiveCompleted);
        cbNotificationPreferenceTrainingCompleted = (CheckBox)rootView.findViewById(R.id.NotificationPreferenceTrainingCompleted);
        cbNotificationPreferenceChallengeExired = (CheckBox)rootView.findViewById(R.id.NotificationPreferenceChallengeExired);
        cbNotificationPreferenceFriendRequest = (CheckBox)rootView.findViewById(R.id.NotificationPreferenceFriendRequest);
        cbNotificationPreferenceFriendRequestAccepted = (CheckBox)rootView.findViewById(R.id.NotificationPreferenceFriendRequestAccepted);

        // One listener shared by all five checkboxes; the click has already toggled the box when
        // checkDirty compares it with the saved preference.
        View.OnClickListener checkDirty = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkDirty();
            }
        };

        cbNotificationPreferenceObjectiveCompleted.setOnClickListener(checkDirty);
        cbNotificationPreferenceTrainingCompleted.setOnClickListener(checkDirty);
        cbNotificationPreferenceChallengeExired.setOnClickListener(checkDirty);
        cbNotificationPreferenceFriendRequest.setOnClickListener(checkDirty);
        cbNotificationPreferenceFriendRequestAccepted.setOnClickListener(checkDirty);

        // Both selectors must exist before currentSettings runs, because it reads localesInfo and
        // sets spinner positions.
        setupLangueSelector(rootView);
        setupTeamColorSelector(rootView);

        // Starts valid and clean, so the edit actions stay hidden until something differs from the
        // loaded data.
        fieldsAreValid = true;
        fieldsAreDirty = false;

        blacklistWordValidator = new BlackListWordValidator(kolData.requestHelper,
                new BlackListWordValidator.FieldInfo[]{
                        new BlackListWordValidator.FieldInfo(R.id.firstName, R.id.firstnameTitleError, 4, 30),
                        new BlackListWordValidator.FieldInfo(R.id.lastName, R.id.lastnameTitleError, 4, 30),
                        new BlackListWordValidator.FieldInfo(R.id.teamName, R.id.teamnameTitleError, 4, 30)
                }, getActivity(), rootView,
                new BlackListWordValidator.OnValidityChangedListener() {
                    @Override
                    public void onValidityChanged(boolean allFieldsAreValid) {
                        // A text change may also change dirtiness, so that is checked first. The
                        // menu is invalidated only when overall validity actually flips and the
                        // fragment is still attached to an activity.
                        checkDirty();

                        if ((fieldsAreValid != allFieldsAreValid) && (null != getActivity())) {
                            fieldsAreValid = allFieldsAreValid;
                            getActivity().invalidateOptionsMenu();
                        }
                    }
                });

        // On failure the error is only logged and userPreferencesNode stays null; onResume then
        // registers no preference listener, so the checkboxes are never loaded or compared.
        try {
            userPreferencesNode = kolData.allocUserPreferenceNode();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // When clean, the menu keeps what the superclass supplied. When dirty, it is replaced by
        // the edit actions, with done disabled while any text field is invalid.
        if (fieldsAreDirty) {
            menu.clear();
            inflater.inflate(R.menu.edit_actions, menu);
            menu.findItem(R.id.edit_done).setEnabled(fieldsAreValid);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Cancel reloads the cached values into the widgets, so the recomputed dirtiness drops
            // to false and the edit actions disappear.
            case R.id.edit_cancel:
                currentSettings();
                checkDirty();
                return true;

            case R.id.edit_done:
                onEditDone();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void onEditDone() {
        // The locale comparison is taken before the save requests go out. A changed locale
        // restarts KolMainActivity with CLEAR_TOP and NEW_TASK so the whole UI is rebuilt;
        // otherwise the screen simply closes through back navigation.
        boolean reinit = isLocaleDirty();

        saveSettings();
        checkDirty();

        if (reinit) {
            Intent intent = new Intent(getActivity(), KolMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        setStatus("settings");
        getActivity().setTitle(R.string.TEMPLATE_PARTIALS_TOOLBAR_SETTINGS);

        // The gate is stored in dataListeners, which the base class holds for this fragment's data
        // subscriptions.
        DataMgr.ListenerGate appGate = new DataMgr.ListenerGate();
        dataListeners.add(appGate);
        appGate.add(kolData.me, new DataMgr.OnChanged<KolData.Me>() {
            @Override
            public void onDataChanged(KolData.Me me) {
                // A JSONException from any getter stops the copying there, leaving the later
                // fields with their previous values.
                try {
                    myId = me.getMyId();
                    myTeamId = me.getMyTeamId();
                    myTeamName = me.getMyTeamName();
                    myFirstName = me.getMyFirstName();
                    myLastName = me.getMyLastName();
                    currentLocale = me.getMyLocale();
                    myAvatar = me.getMyAvatar();
                    myTeamTheme = me.getMyTeamTheme();
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        });

        if (null != userPreferencesNode) {
            appGate.add(userPreferencesNode, new DataMgr.OnChanged<JSONObject>() {
                @Override
                public void onDataChanged(JSONObject data) {
                    try {
                        userPreferencesData = data.getJSONObject("user_preferences");
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }

        // This callback runs after the gate's data listeners, so it reads the fields they filled.
        // It pushes those fields into the widgets and then recomputes dirtiness.
        appGate.onChanged(new DataMgr.OnChanged<Boolean>() {
            @Override
            public void onDataChanged(Boolean dummy) {
                currentSettings();
                checkDirty();
            }
        });
    }


    void setupLangueSelector(View rootView) {
        // Row order fixes the spinner positions; a new language needs only a row here with its
        // code and a label from string resources.
        localesInfo = new String[][]{
                {"en", getString(R.string.ENGLISH)},
                {"fr", getString(R.string.FRANCAIS)},
                {"de", getString(R.string.GERMAN)},
                {"es", getString(R.string.SPANISH)},
                {"ar", getString(R.string.ARAB)}
        };

        languageSelector = (Spinner) rootView.findViewById(R.id.languageSelector);
        ArrayAdapter<String> languageAdapter = new ArrayAdapter<>(getActivity(), R.layout.language_selector_item);
        for (String[] locale : localesInfo) {
            languageAdapter.add(locale[1]);
        }
        languageSelector.setAdapter(languageAdapter);
    }


    private void setupTeamColorSelector(View rootView) {
        teamColorSelector = (Spinner) rootView.findViewById(R.id.teamColorSelector);
        TeamColorSelectorAdapter adapter = new TeamColorSelectorAdapter(getActivity());
        teamColorSelector.setAdapter(adapter);

        // Selection events also arrive when currentSettings sets the position in code; checkDirty
        // then compares that position with myTeamTheme.
        teamColorSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                checkDirty();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void currentSettings() {
        // The listener is removed while the stored locale's position is set and attached again
        // afterwards, so this restore does not call checkDirty through the language spinner.
        languageSelector.setOnItemSelectedListener(null);

        // If currentLocale matches no code, the spinner keeps its old position. For example, a
        // stored "it" with the spinner at 0 makes getSelectedLocale return "en", so the locale
        // reads as changed.
        for (int i=0 ; i<localesInfo.length ; i++) {
            if (currentLocale.equals(localesInfo[i][0])) {
                languageSelector.setSelection(i);
                break;
            }
        }

        languageSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                checkDirty();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        firstName.setText(myFirstName);
        lastName.setText(myLastName);
        teamName.setText(myTeamName);
        // Runs after the texts are set so the validator works on the restored values.
        blacklistWordValidator.refresh();
        teamColorSelector.setSelection(myTeamTheme);

        // A user with no avatar (an empty value) gets no picture, as null asks of Picasso.
        Picasso.with(getActivity()).load(myAvatar.isEmpty() ? null : myAvatar).into((ImageView) rootView.findViewById(R.id.userProfileImage));

        // Without loaded preferences the checkboxes keep their state, as isDirty ignores them.
        if (null == userPreferencesData) {
            return;
        }

        // getBoolean throws for a missing key, and the catch then skips the remaining checkboxes.
        try {
            cbNotificationPreferenceObjectiveCompleted.setChecked(userPreferencesData.getBoolean("NOTIF_DAILY_OBJECTIVE_COMPLETION"));
            cbNotificationPreferenceTrainingCompleted.setChecked(userPreferencesData.getBoolean("NOTIF_TRAINING_COMPLETION"));
            cbNotificationPreferenceChallengeExired.setChecked(userPreferencesData.getBoolean("NOTIF_EXPIRED_CHALLENGES"));
            cbNotificationPreferenceFriendRequest.setChecked(userPreferencesData.getBoolean("NOTIF_FRIEND_REQUESTS"));
            cbNotificationPreferenceFriendRequestAccepted.setChecked(userPreferencesData.getBoolean("NOTIF_FRIEND_REQUESTS_ACCEPTED"));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The menu is invalidated only when dirtiness flips, not on every call; the language warning's
     * visibility is updated on every call.
     */
    private void checkDirty() {
        boolean newFieldsAreDirty = isDirty();

        if (newFieldsAreDirty != fieldsAreDirty) {
            fieldsAreDirty = newFieldsAreDirty;
            getActivity().invalidateOptionsMenu();
        }

        View languageSaveWarning = rootView.findViewById(R.id.languageSaveWarning);
        languageSaveWarning.setVisibility(isLocaleDirty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Checks run in order and return true at the first difference. For example, the daily
     * objective box checked while the preference is false returns true before any text field is
     * read. A JSONException from a missing preference key ends the check with false, even if later
     * fields differ.
     */
    private boolean isDirty() {
        try {
            if (null != userPreferencesData) {
                if (cbNotificationPreferenceObjectiveCompleted.isChecked() != userPreferencesData.getBoolean("NOTIF_DAILY_OBJECTIVE_COMPLETION")) {
                    return true;
                }

                if (cbNotificationPreferenceTrainingCompleted.isChecked() != userPreferencesData.getBoolean("NOTIF_TRAINING_COMPLETION")) {
                    return true;
                }

                if (cbNotificationPreferenceChallengeExired.isChecked() != userPreferencesData.getBoolean("NOTIF_EXPIRED_CHALLENGES")) {
                    return true;
                }

                if (cbNotificationPreferenceFriendRequest.isChecked() != userPreferencesData.getBoolean("NOTIF_FRIEND_REQUESTS")) {
                    return true;
                }

                if (cbNotificationPreferenceFriendRequestAccepted.isChecked() != userPreferencesData.getBoolean("NOTIF_FRIEND_REQUESTS_ACCEPTED")) {
                    return true;
                }
            }

            if (isEditDirty(firstName, myFirstName)) {
                return true;
            }

            if (isEditDirty(lastName, myLastName)) {
                return true;
            }

            if (isEditDirty(teamName, myTeamName)) {
                return true;
            }

            if (teamColorSelector.getSelectedItemPosition() != myTeamTheme) {
                return true;
            }

            if (isLocaleDirty()) {
                return true;
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return false;
    }

    private boolean isEditDirty(EditText et, String data) {
        // Compares the typed text with the cached value. A null cached value always counts as
        // dirty, because equals(null) is false.
        return !(et.getText().toString().equals(data));
    }

    private String getSelectedLocale() {
        // Positions outside localesInfo, such as -1 when nothing is selected, fall back to
        // currentLocale, so no locale change is reported.
        int pos = languageSelector.getSelectedItemPosition();
        if ((pos >= 0) && (pos < localesInfo.length)) {
            return localesInfo[pos][0];
        }

        return currentLocale;
    }

    private boolean isLocaleDirty() {
        return !getSelectedLocale().equals(currentLocale);
    }

    /**
     * Sends two separate POST requests, one for the profile and one for notification preferences.
     * Each response listener invalidates its own data node, so fresh values come back through the
     * onResume listeners.
     */
    private void saveSettings() {
        try {
            String locale = getSelectedLocale();

            // me api
            JSONObject body = new JSONObject();
            body.put("team_id", myTeamId);
            body.put("id", myId);
            body.put("locale", locale);
            body.put("first_name", firstName.getText());
            body.put("last_name", lastName.getText());

            JSONObject team = new JSONObject();
            team.put("name", teamName.getText());
            team.put("team_theme", teamColorSelector.getSelectedItemPosition());

            body.put("team", team);

            requestHelper.makeJsonObjRequest(Request.Method.POST, kolData.getApiMeUrl(), body, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    kolData.me.invalidate();
                    Log.d("RenneVan", "SAVED: " + response.toString());
                }
            });

            // user preference api
            JSONObject preferencesBody = new JSONObject();
            JSONObject preferences = new JSONObject();
            preferencesBody.put( "user_preferences", preferences);
            // Every checkbox is sent whether or not it changed, under the same keys that
            // currentSettings and isDirty read.
            preferences.put("NOTIF_EXPIRED_CHALLENGES", cbNotificationPreferenceChallengeExired.isChecked() );
            preferences.put("NOTIF_TRAINING_COMPLETION", cbNotificationPreferenceTrainingCompleted.isChecked() );
            preferences.put("NOTIF_FRIEND_REQUESTS_ACCEPTED", cbNotificationPreferenceFriendRequestAccepted.isChecked() );
            preferences.put("NOTIF_FRIEND_REQUESTS", cbNotificationPreferenceFriendRequest.isChecked() );
            preferences.put("NOTIF_DAILY_OBJECTIVE_COMPLETION", cbNotificationPreferenceObjectiveCompleted.isChecked() );
            requestHelper.makeJsonObjRequest(Request.Method.POST, kolData.getApiUserPreferenceUrl(), preferencesBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (null != userPreferencesNode) {
                        userPreferencesNode.invalidate();
                    }
                    Log.d("RenneVan", "SAVED: " + response.toString());
                }
            });

            // The language is re-initialised in this same call, not inside a response listener.
            if (isLocaleDirty()) {
                LocaleHelper.reInitLang(getActivity(), locale);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }
}
