/*
 * Fetches the company's client locations once through a loader, then adds the entry fragment,
 * which either takes a typed client name or opens a list of the visible clients. onCreate reads
 * companyId and tdsUser before starting the loader, because onCreateLoader hands them on.
 * onLoadFinished fills clientLocations, which both the name check and the public list read. Both
 * paths end in finishWithClient.
 */
package dorlaren.android.customer.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import dorlaren.android.customer.map.fragment.ClientLocationEntryFragment;
import dorlaren.android.customer.map.loaders.ClientLocationsAsyncLoader;
import dorlaren.android.customer.map.shared.ClientLocation;

/**
 * Lets the user choose the client: by typing its name, or by picking one of the public
 * (visible) clients. Started for a result with the extras companyId and tdsUser; a chosen
 * client ends it with RESULT_OK and the client's ids and name, keyed by the preference keys.
 */
public class ClientLocationActivity extends Activity implements LoaderManager.LoaderCallbacks<Object>,
		ClientLocationEntryFragment.ClientLocationEntryListener {

	static final int CLIENT_LOCATIONS_LOADER = 76;

	private Long companyId;
	private String tdsUser;
	/**
	 * Starts as an empty array rather than null, so the name search and getPublicClients find no
	 * clients until the loader delivers a non-null array.
	 */
	private ClientLocation[] clientLocations = new ClientLocation[0];
	private ClientLocationEntryFragment entryFragment;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		companyId = (Long) getIntent().getSerializableExtra("companyId");
		tdsUser = getIntent().getStringExtra("tdsUser");
		getLoaderManager().initLoader(CLIENT_LOCATIONS_LOADER, null, this);
	}

	@Override
	public Loader<Object> onCreateLoader(final int loaderID, final Bundle args) {
		return new ClientLocationsAsyncLoader(this, companyId, tdsUser);
	}

	@Override
	public void onLoadFinished(final Loader<Object> loader, final Object results) {
		if (results != null) {
			// A null result keeps the array held before, which is still empty on a first load.
			clientLocations = (ClientLocation[]) results;
		}
		boolean hasPublicClients = !getPublicClients().isEmpty();
		// After a recreation the fragment manager may already hold the fragment under this tag;
		// reusing it avoids adding a second copy.
		entryFragment = (ClientLocationEntryFragment) getFragmentManager().findFragmentByTag("clientLocationEntry");
		if (entryFragment == null) {
			// hasPublicClients is fixed when the fragment is made, so a fragment found by tag
			// keeps the flag it was created with.
			entryFragment = ClientLocationEntryFragment.newInstance(companyId, tdsUser, hasPublicClients);
			// Fragment transactions cannot be committed inside onLoadFinished.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					getFragmentManager().beginTransaction()
							.add(android.R.id.content, entryFragment, "clientLocationEntry").commit();
				}
			});
		}
	}

	@Override
	public void onLoaderReset(final Loader<Object> loader) {
	}

	@Override
	public void onClientNameEntered(final String clientName) {
		// Input that is blank or only whitespace is refused with a message and never matched
		// against names.
		if (clientName.trim().length() == 0) {
			entryFragment.setMessage(getString(R.string.client_name_empty));
			return;
		}
		// The match ignores case and trims the input, and the first match in the array wins; for
		// example, " north depot " matches a client named "North Depot".
		for (ClientLocation clientLocation : clientLocations) {
			if (clientLocation.getClientName().equalsIgnoreCase(clientName.trim())) {
				finishWithClient(clientLocation);
				return;
			}
		}
		entryFragment.setMessage(getString(R.string.client_name_unknown));
	}

	@Override
	public void onPublicClientButtonPressed() {
		final List<ClientLocation> publicClients = getPublicClients();
		// names lines up with publicClients index for index, so the dialog's clicked position
		// picks the matching client.
		String[] names = new String[publicClients.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = publicClients.get(i).getClientName();
		}
		new AlertDialog.Builder(this)
				.setTitle(R.string.public_clients)
				.setItems(names, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int position) {
						finishWithClient(publicClients.get(position));
					}
				})
				.show();
	}

	private List<ClientLocation> getPublicClients() {
		List<ClientLocation> publicClients = new ArrayList<ClientLocation>();
		for (ClientLocation clientLocation : clientLocations) {
			if (clientLocation.isVisible()) {
				publicClients.add(clientLocation);
			}
		}
		return publicClients;
	}

	private void finishWithClient(final ClientLocation clientLocation) {
		Intent data = new Intent();
		// longValue() needs both ids to be non-null.
		data.putExtra(getString(R.string.prefs_client_location), clientLocation.getClientID().longValue());
		data.putExtra(getString(R.string.prefs_company_location_id), clientLocation.getCompanyLocationId().longValue());
		data.putExtra(getString(R.string.prefs_client_name), clientLocation.getClientName());
		// setResult comes before finish so that the caller receives RESULT_OK together with the
		// data.
		setResult(RESULT_OK, data);
		finish();
	}
}
