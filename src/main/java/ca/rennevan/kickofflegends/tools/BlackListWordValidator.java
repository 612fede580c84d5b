/*
 * Validates a set of text fields as the user types: each Field listens to its EditText and, on
 * every change, checks the length locally and then asks the server whether the word is allowed.
 * Each check ends in setResult, which updates that field's error view and calls back into the
 * outer class. The outer class then ANDs every field's flag and pushes the result either to a
 * submit button or to a listener, depending on which public constructor built it. Answers are
 * matched to the latest check by a per-field counter.
 */
package ca.rennevan.kickofflegends.tools;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ca.rennevan.kickofflegends.models.KolData;

import com.android.volley.Request;
import com.android.volley.Response;

import org.json.JSONObject;

/**
 * Checks text fields as they change: length locally, then the word against the server's blacklist
 * (GET /api/blacklist_word?word=..., answering {"valid": bool}). Shows each field's error in its error view,
 * and after each check either enables the submit button only while every field is valid, or tells the
 * listener whether every field is valid. A field counts as invalid while the server's answer is pending.
 */
public class BlackListWordValidator {

    /**
     * Both bounds are inclusive: with minLength 3 and maxLength 20, a 3-character word goes on to
     * the server and a 21-character one is rejected locally.
     */
    public static class FieldInfo {
        final int editTextId;
        final int errorViewId;
        final int minLength;
        final int maxLength;

        public FieldInfo(int editTextId, int errorViewId, int minLength, int maxLength) {
            this.editTextId = editTextId;
            this.errorViewId = errorViewId;
            this.minLength = minLength;
            this.maxLength = maxLength;
        }
    }

    public interface OnValidityChangedListener {
        void onValidityChanged(boolean allFieldsAreValid);
    }

    private final HttpRequestHelper requestHelper;
    /**
     * Built once in the constructor; the order follows the FieldInfo array.
     */
    private final Field[] fields;
    private final View submitButton;
    private final OnValidityChangedListener listener;

    /**
     * Submit-button mode with no listener: the button is looked up under root and drives the UI
     * directly.
     */
    public BlackListWordValidator(HttpRequestHelper rh, FieldInfo[] fieldInfos, int submitButtonId, Context ctx, View root) {
        this(rh, fieldInfos, root, root.findViewById(submitButtonId), null);
        // Nothing has been checked yet.
        submitButton.setEnabled(false);
    }

    /**
     * Listener mode with no button: the listener is first called on the first check, not at
     * construction.
     */
    public BlackListWordValidator(HttpRequestHelper rh, FieldInfo[] fieldInfos, Context ctx, View root, OnValidityChangedListener l) {
        this(rh, fieldInfos, root, null, l);
    }

    /**
     * Each Field registers itself as a TextWatcher here, so later text changes start checks.
     */
    private BlackListWordValidator(HttpRequestHelper rh, FieldInfo[] fieldInfos, View root, View submitButton, OnValidityChangedListener l) {
        requestHelper = rh;
        this.submitButton = submitButton;
        listener = l;
        fields = new Field[fieldInfos.length];
        for (int i = 0; i < fieldInfos.length; i++) {
            fields[i] = new Field(fieldInfos[i], root);
        }
    }

    /** Checks every field again, e.g. after their text was set from code. */
    public void refresh() {
        // Each field's check ends in setResult, so onFieldChecked runs once per field and the last
        // call carries the combined result.
        for (Field field : fields) {
            field.check();
        }
    }

    /**
     * Runs after every single field result, including the interim invalid state set while a server
     * answer is pending. So the button is disabled while any request is in flight.
     */
    private void onFieldChecked() {
        boolean allValid = true;
        for (Field field : fields) {
            allValid &= field.valid;
        }
        if (submitButton != null) {
            submitButton.setEnabled(allValid);
        }
        if (listener != null) {
            listener.onValidityChanged(allValid);
        }
    }

    /**
     * Holds one field's views, its latest validity and the counter that ties server answers to
     * checks.
     */
    private class Field implements TextWatcher {
        private final FieldInfo info;
        private final EditText editText;
        private final TextView errorView;
        boolean valid;
        /** Numbers the checks, so the answer to an older one is ignored. */
        private int checkCount;

        Field(FieldInfo info, View root) {
            this.info = info;
            editText = (EditText) root.findViewById(info.editTextId);
            errorView = (TextView) root.findViewById(info.errorViewId);
            editText.addTextChangedListener(this);
        }

        void check() {
            // For example, typing "ab" then "abc" starts checks 1 and 2. If the answer for check 1
            // arrives after check 2 began, it is dropped because checkCount is already 2.
            final int thisCheck = ++checkCount;
            String text = editText.getText().toString();
            if (text.length() < info.minLength) {
                setResult(false, "At least " + info.minLength + " characters are needed.");
            } else if (text.length() > info.maxLength) {
                setResult(false, "At most " + info.maxLength + " characters are allowed.");
            } else {
                // Marks the field invalid with no error text while the server decides.
                setResult(false, null);
                // No error listener is passed, so a failed request goes to the helper's
                // ErrorHandler. The field then stays invalid until the next edit or refresh.
                requestHelper.makeJsonObjRequest(Request.Method.GET, KolData.get().getApiBlacklistWordValidation(text), null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (thisCheck == checkCount) {
                                    // A missing or non-boolean "valid" key reads as false, so the
                                    // word is treated as not allowed.
                                    boolean allowed = response.optBoolean("valid");
                                    setResult(allowed, allowed ? null : "This word is not allowed.");
                                }
                            }
                        });
            }
        }

        private void setResult(boolean valid, String error) {
            this.valid = valid;
            errorView.setText(error);
            // A null error hides the view entirely, so it takes no space in the layout.
            errorView.setVisibility(error != null ? View.VISIBLE : View.GONE);
            onFieldChecked();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Every edit starts a check, so each keystroke that leaves the length in range sends
            // one request.
            check();
        }
    }
}
