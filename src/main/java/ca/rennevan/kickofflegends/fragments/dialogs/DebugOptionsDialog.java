/*
 * Lets a developer switch the server domain, log in as a chosen user id, or reset the intros
 * already viewed. The spinner starts on the entry whose address equals KolData.getGameDomain();
 * picking a different entry stores that address, schedules the app's launch activity through
 * AlarmManager about 400 ms ahead and ends the process, so the new domain takes effect on the next
 * start. The user id field enables the login button only while it holds text, and the button hands
 * the parsed id to Login.buildLoginDevIntent. onCreateDialog strips the title bar from the dialog
 * that wraps this view.
 */
package ca.rennevan.kickofflegends.fragments.dialogs;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.util.Pair;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ca.rennevan.kickofflegends.KolApplication;
import ca.rennevan.kickofflegends.Login;
import ca.rennevan.kickofflegends.R;
import ca.rennevan.kickofflegends.models.KolData;

import java.util.ArrayList;
import java.util.List;

public class DebugOptionsDialog extends DialogFragment
{
    /**
     * Label and address pairs, filled once by the static block; a spinner position is an index
     * into this list, first is shown as the title and second both as the subtitle and as the value
     * compared with and written to KolData.
     */
    private static final List<Pair<String,String>> addresses  = new ArrayList<>();
    /**
     * Index in addresses of the domain in use, or -1 when the stored domain matches no entry;
     * onItemSelected compares against it so that re-selecting the current entry does not restart
     * the app.
     */
    int                           currentSelection;

    static
    {
        addresses.add(new Pair<>("Local Secured", "https://local.devhost.example"));
        addresses.add(new Pair<>("Local Not Secured", "http://local.devhost.example"));
        addresses.add(new Pair<>("KolQA", "http://qa.devhost.example"));

        addresses.add(new Pair<>("Local From Emulator Secured", "https://10.0.2.2"));
        addresses.add(new Pair<>("Local From Emulator Not Secured", "http://10.0.2.2"));
        addresses.add(new Pair<>("Dev A @ Home", "http://192.168.1.11"));
        addresses.add(new Pair<>("Dev A @ Office", "http://172.20.80.110"));
        addresses.add(new Pair<>("Dev B @ Home", "http://192.168.2.111"));
        addresses.add(new Pair<>("Dev B @ Home", "https://10.0.3.111"));
        addresses.add(new Pair<>("KoL in prod", "https://www.gamehost.example"));
    }

    public static DebugOptionsDialog newInstance()
    {
        return new DebugOptionsDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup      container,
                             Bundle         savedInstanceState)
    {
        View           v                  = inflater.inflate(R.layout.server_address_selector,
                                                            container,
                                                            false);
        Spinner        spinner            = (Spinner) v.findViewById(R.id.spinner);
        final EditText userIdEdit         = (EditText) v.findViewById(R.id.userIdEdit);
        final Button   loginDevBt         = (Button) v.findViewById(R.id.loginDevBt);
        final Button   resetIntrosBt      = (Button) v.findViewById(R.id.reset_viewed_intros);

        // Reset on every view creation so a value from an earlier view cannot survive when the
        // stored domain has no match.
        currentSelection = -1;

        String  currentAddress = KolData.getGameDomain();

        // Exact string comparison that stops at the first hit: if the stored domain equals the
        // address at index 2, currentSelection becomes 2 and later entries are not checked.
        for (int i = 0; i < addresses.size(); i++)
        {
            if (addresses.get(i).second.equals(currentAddress))
            {
                currentSelection = i;

                break;
            }
        }

        // getItem returns null and getItemId returns 0, so the selection listener works only from
        // the position, reading the pair straight from addresses.
        spinner.setAdapter(new BaseAdapter()
        {
            @Override
            public int getCount()
            {
                return addresses.size();
            }

            @Override
            public Object getItem(int position)
            {
                return null;
            }

            @Override
            public long getItemId(int position)
            {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // Reuses a recycled row when the spinner supplies one, otherwise inflates the
                // platform's two-line list item.
                if (convertView == null)
                {
                    LayoutInflater inflater    = getActivity().getLayoutInflater();
                    convertView 			   = inflater.inflate(android.R.layout.simple_list_item_2, null);
                }

                final TextView textView = (TextView) convertView.findViewById(android.R.id.text1);

                textView.setText(addresses.get(position).first);

                final TextView infoView = (TextView) convertView.findViewById(android.R.id.text2);

                infoView.setText(addresses.get(position).second);

                return convertView;
            }
        });

        // The spinner reports its initial selection through onItemSelected once laid out, even
        // though this call comes before the listener is attached; when that position equals
        // currentSelection the guard below ignores it.
        spinner.setSelection(currentSelection);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView,
                                       View view,
                                       int position, long id)
            {

                if (currentSelection != position)
                {
                    currentSelection = position;

                    // Saved before the process ends so the restarted app reads the new domain.
                    KolData.setGameDomain(addresses.get(currentSelection).second);

                    Context context       = getContext();

                    Intent  startActivity = context.getPackageManager()
                                                   .getLaunchIntentForPackage(context.getPackageName());

                    // The pending intent uses request code 0 and FLAG_ONE_SHOT, so it can fire
                    // only once.
                    startActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    PendingIntent pendingIntent = PendingIntent.getActivity(context,
                                                                            0,
                                                                            startActivity,
                                                                            PendingIntent.FLAG_ONE_SHOT);

                    AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                    // Restart the app shortly so the new domain is used
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 400,
                            pendingIntent);

                    // Ends the process immediately; nothing after this runs, and only the alarm
                    // set above brings the app back.
                    System.exit(2);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });

        userIdEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Only emptiness is checked here; non-numeric text still enables the button and is
                // dealt with by the parse on click.
                String text = userIdEdit.getText().toString();
                loginDevBt.setEnabled(text.length() > 0);
            }
        });

        loginDevBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Text that is not an int, such as letters or a number beyond the int range,
                    // throws here, so no login starts and the dialog stays open.
                    int userId = Integer.parseInt(userIdEdit.getText().toString());
                    Intent intent = Login.buildLoginDevIntent(getContext(), userId);
                    startActivity(intent);
                    dismiss();
                } catch (NumberFormatException ex) {
                    // Invalid user ids are ignored
                }
            }
        });

        resetIntrosBt.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clears the record of viewed intros and closes the dialog without restarting the
                // app.
                KolApplication.getInstance().resetIntroViewed();

                dismiss();
            }
        });

        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Must run before the dialog's content is set, which the fragment does after this method
        // returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }
}
