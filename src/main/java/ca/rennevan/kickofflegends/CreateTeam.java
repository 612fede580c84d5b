/*
 * Runs the screen where a signed-in user names a new team and submits it. On start it asks KolData
 * for a suggested name and puts it in the name field, but only if the user has not typed since the
 * last request. The shared teamNameEdited flag ties the text watcher, the refresh button and the
 * suggestion callback together. Clicking create POSTs the name as JSON, stores the response in
 * KolData, nudges the socket connection and opens GameScene. On error it launches a fresh copy of
 * this screen.
 */
package ca.rennevan.kickofflegends;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.MutableBoolean;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import ca.rennevan.kickofflegends.extensions.KolSocketIo;
import ca.rennevan.kickofflegends.extensions.LocaleHelper;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.tools.BlackListWordValidator;
import ca.rennevan.kickofflegends.tools.DataMgr;
import ca.rennevan.kickofflegends.tools.HttpRequestHelper;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.joanzapata.iconify.widget.IconTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateTeam extends KolBaseActivity {
    /**
     * Log tag for this screen's debug output.
     */
    static final String LD = "QICREATE";

    protected KolData kolData;
    protected HttpRequestHelper requestHelper;

    private Button createButton;
    private EditText teamName;
    private BlackListWordValidator blacklistWordValidator;
    private DataMgr.ListenerHandler meListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView; Android rejects window features
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.create_team);
        getAppTracker().sendScreenName("Team Create Start");
        kolData = KolData.get();
        String baseUrl = KolData.getGameDomain();
        requestHelper = new HttpRequestHelper(this, baseUrl, null);
        teamName = (EditText) findViewById(R.id.teamNameCreate);
        createButton = (Button) findViewById(R.id.createButton);

        // Rewrites the greeting each time the current user's data changes, not just once, until
        // onDestroy drops the listener.
        meListener = kolData.me.addListener(new DataMgr.OnChanged<KolData.Me>() {
            @Override
            public void onDataChanged(KolData.Me me) {
                TextView hello = (TextView) findViewById(R.id.createHello);
                // The localized template takes one string argument, the current user's name.
                hello.setText(String.format(getString(R.string.TEMPLATE_PARTIALS_TEAM_CREATE_HELLO), me.getMyName()));
            }
        });

        // Validates the name field, showing problems in the linked error view, with the create
        // button passed in alongside. refresh() is called after a suggested name is filled in so
        // the new text gets checked again.
        blacklistWordValidator = new BlackListWordValidator(
                requestHelper,
                new BlackListWordValidator.FieldInfo[]{new BlackListWordValidator.FieldInfo(R.id.teamNameCreate, R.id.teamNameCreateError, 4, 30)},
                R.id.createButton,
                this,
                findViewById(android.R.id.content)
                );

        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(LD, "Create Team Clicked");
                createTeam();
            }
        });

        final EditText editText = (EditText) findViewById(R.id.teamNameCreate);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.refresh_suggested_in_progress);
        final IconTextView refreshButton = (IconTextView) findViewById(R.id.refresh_suggested_name);
        // Shared by the first request and every refresh. It always swaps the spinner back to the
        // refresh icon, even when the suggestion is discarded.
        final KolData.SuggestedTeamNameListener suggestedTeamNameListener = new KolData.SuggestedTeamNameListener() {
            @Override
            public void onSuggestedTeamNameReceived(String suggestedName) {
                progressBar.setVisibility(View.GONE);
                refreshButton.setVisibility(View.VISIBLE);
                // setText below fires the text watcher, so filling in a suggestion also sets the
                // flag to true. For example: first load gives flag false, the name is filled in
                // and the flag becomes true. If the user types while a refresh is in flight, the
                // flag is true again and that suggestion is dropped.
                if (!teamNameEdited.value) {
                    teamName.setText(suggestedName);
                }
                blacklistWordValidator.refresh();
            }
        };
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every change, both typed and programmatic.
                teamNameEdited.value = true;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.GONE);
                // Clearing the flag lets the incoming suggestion replace whatever is in the field,
                // including the user's own text.
                teamNameEdited.value = false;
                kolData.getSuggestedTeamName(LocaleHelper.getCurLocale(), suggestedTeamNameListener);
            }
        });
        // First load: show the spinner, hide refresh, request a suggestion.
        progressBar.setVisibility(View.VISIBLE);
        refreshButton.setVisibility(View.GONE);
        kolData.getSuggestedTeamName(LocaleHelper.getCurLocale(), suggestedTeamNameListener);
    }

    @Override
    protected void onDestroy() {
        meListener.reset();
        super.onDestroy();
    }

    /**
     * Built when the object is created, so it exists before onCreate wires the listeners that read
     * it.
     */
    private final MutableBoolean teamNameEdited = new MutableBoolean(false);

    private void createTeam() {

        JSONObject jsonPayload = null;
        try {
            jsonPayload = new JSONObject();
            // The server receives {"name": <field text>} exactly as typed, untrimmed.
            jsonPayload.put("name", teamName.getText().toString());
            Log.d(LD, "payload: " + jsonPayload.toString() + " to be posted to: " + kolData.getApiCreateTeam());
        } catch (JSONException e) {
            Log.d("PlayerListAdapter", "That didn't work...");
            e.printStackTrace();
        }
        String path = kolData.getApiCreateTeam();
        requestHelper.makeJsonObjRequest(
                Request.Method.POST,
                path,
                jsonPayload,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        getAppTracker().sendScreenName("Team Create Success");
                        // The response goes into KolData before the socket call and the game
                        // screen start, so the new team data is in place first.
                        kolData.teamCreateResponse(response);
                        KolSocketIo.getInstance().forceGameBot();
                        playGame();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        getAppTracker().sendScreenName("Team Create Error");
                        // Opens a new CreateTeam on top; this instance is not finished.
                        startActivity(new Intent(CreateTeam.this, CreateTeam.class));
                        Log.d(LD, "Error: " + error.getMessage());
                    }
                });
    }

    /**
     * Does not finish this screen, so Back from the game returns here.
     */
    public void playGame() {
        startActivity(new Intent(this, GameScene.class));
    }
}
