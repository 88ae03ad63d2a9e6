/*
 * Collects a client name from the user and hands it to the host activity, which onAttach requires
 * to implement ClientLocationEntryListener. The name is delivered either by the OK button or by
 * the keyboard's Done action, both passing the raw text. When hasPublicClients is true, a
 * public-clients button is wired to the listener; otherwise that button's holder is taken out of
 * the layout and the soft keyboard is raised on start. The values set by newInstance are written
 * to the saved-state bundle and read back in onCreate when the fragment is recreated.
 */
package dorlaren.android.customer.map.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import dorlaren.android.customer.map.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class ClientLocationEntryFragment extends Fragment implements TextView.OnEditorActionListener {
    private EditText mEditText;
    private Button mPublicClients;
    private TextView mMessage;
    private Button mOk;
    /**
     * Set by newInstance and carried through the saved-state bundle under the key companyId.
     */
    private Long companyId;
    private String tdsUser;

    private ClientLocationEntryListener mListener;
    /**
     * Chooses between the public-clients button and showing the keyboard; onCreateView, onStart
     * and onEditorAction unbox it, so it must be set by newInstance or by restored state first.
     */
    private Boolean hasPublicClients;

    /**
     * Callbacks the host activity must implement; onAttach casts the activity to this type.
     */
    public interface ClientLocationEntryListener {
        void onClientNameEntered(String clientName);
        void onPublicClientButtonPressed();
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ClientLocationEntryFragment.
     */
    public static ClientLocationEntryFragment newInstance(Long companyId, String user, Boolean hasPublicClients) {
        // The fields are set directly rather than through arguments, so they survive recreation
        // only through onSaveInstanceState and onCreate.
        ClientLocationEntryFragment fragment = new ClientLocationEntryFragment();
        fragment.companyId = companyId;
        fragment.tdsUser = user;
        fragment.hasPublicClients = hasPublicClients;
        return fragment;
    }
    /**
     * The framework recreates fragments through this no-argument constructor, after which onCreate
     * restores the fields from the saved bundle.
     */
    public ClientLocationEntryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A failed cast stops here with a message naming the activity, rather than failing
            // later at the first button press.
            mListener = (ClientLocationEntryListener) activity;
        }
        catch(ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ClientLocationEntryListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a recreated fragment has a saved bundle; a fresh one keeps the values newInstance
        // set.
        if(savedInstanceState != null) {
            companyId = savedInstanceState.getLong("companyId");
            tdsUser = savedInstanceState.getString("tdsUser");
            hasPublicClients = savedInstanceState.getBoolean("hasPublicClients");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.client_location_entry, container, false);

        mEditText = (EditText) view.findViewById(R.id.client_name);
        mMessage = (TextView) view.findViewById(R.id.message);
        mOk = (Button) view.findViewById(R.id.ok);

        mMessage.setText(R.string.client_name_entry_prompt);
        mEditText.requestFocus();
        mEditText.setOnEditorActionListener(this);

        mOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Passes the text as typed, possibly empty; no trimming or checking happens here.
                mListener.onClientNameEntered(mEditText.getText().toString());
            }
        });

        if (hasPublicClients) {
            mPublicClients = (Button) view.findViewById(R.id.public_clients);
            mPublicClients.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mListener.onPublicClientButtonPressed();
                }
            });
        } else {
            // Removing the holder from its parent, rather than hiding it, frees its space in the
            // layout.
            ViewGroup publicClientHolder = (ViewGroup) view.findViewById(R.id.public_client_holder);
            ((ViewGroup) publicClientHolder.getParent()).removeView(publicClientHolder);
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The keyboard is raised only when the text field is the only choice; SHOW_IMPLICIT lets
        // the system decline the request.
        if (!hasPublicClients) {
            // Show soft keyboard for the user to enter the value.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Other editor actions return false, so the default handling still runs.
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            // Return input text to activity
            mListener.onClientNameEntered(mEditText.getText().toString());
            // Hides the keyboard only in the case where onStart showed it.
            if (!hasPublicClients) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Replaces the prompt set in onCreateView; mMessage is assigned there, so this works only once
     * the view exists.
     */
    public void setMessage(CharSequence text) {
        mMessage.setText(text);
    }

    @Override // Fragment
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("companyId", companyId);
        outState.putString("tdsUser", tdsUser);
        outState.putBoolean("hasPublicClients", hasPublicClients);
    }
}
