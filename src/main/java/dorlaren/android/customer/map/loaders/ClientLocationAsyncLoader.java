package dorlaren.android.customer.map.loaders;

import android.content.Context;

import java.util.Date;

import org.json.JSONException;

import dorlaren.android.customer.map.data.ScheduleData;
import dorlaren.android.customer.map.remote.HTTPForbiddenAccessException;
import dorlaren.android.customer.map.shared.ClientLocation;

/**
 * Loads one ClientLocation for the given client name, location id and user, and keeps it cached
 * between starts.
 */
public class ClientLocationAsyncLoader extends ExceptionHandlingAsyncLoader {
   
    private ClientLocation mClientLocation;
    /**
     * This shadows the base class field, so every error accessor below is overridden to read this
     * one.
     */
    private Throwable error = null;
    private long startTime;
    private String clientName;
    private Long companyLocationId;
    private String tdsUser;
		
    public ClientLocationAsyncLoader(Context context, String clientName, Long companyLocationId, String tdsUser) {
        super(context);
        this.clientName = clientName;
        this.companyLocationId = companyLocationId;
        this.tdsUser = tdsUser;
    }

    /* Runs on a worker thread */
    @Override
    public ClientLocation loadInBackground() {
    	ClientLocation clientLocation = null;
    	// Wall-clock millis when the latest load began. It stays 0 until a load has run.
    	startTime = new Date().getTime();
    	try {   		
    		clientLocation = ScheduleData.validateClient(clientName, companyLocationId, tdsUser);
    		// Cleared on success so a failure from an earlier load does not outlive a good result.
    		error = null;
	    } catch (Exception e) {
	    		// The exception is kept, not thrown. The load then yields null, so callers must
	    		// check getError.
	    		error=e;
	    }
           
        return clientLocation;
    }

    /* Runs on the UI thread */
    @Override
    public void deliverResult(Object clientLocation) {
        if (isReset()) {
            // An async query came in while the loader is reset
            onReleaseResources(clientLocation);
            return;
        }
        ClientLocation oldClientLocation = mClientLocation;
        // A null result from a failed load is cached too, which makes the next onStartLoading
        // force a new load.
        mClientLocation = (ClientLocation) clientLocation;

        if (isStarted()) {
            super.deliverResult(clientLocation);
        }

        // The old value is released only after the new one is delivered, and never when the same
        // object comes back.
        if (oldClientLocation != null && oldClientLocation != clientLocation) {
            onReleaseResources(oldClientLocation);
        }
    }

    /**
     * Starts an asynchronous load of the data. When the result is ready the callbacks
     * will be called on the UI thread. If a previous load has been completed and is still valid
     * the result may be passed to the callbacks immediately.
     * 
     * Must be called from the UI thread
     */
    @Override
    protected void onStartLoading() {
        if (mClientLocation != null) {
            deliverResult(mClientLocation);
        }
        // A cached value was already handed over above. This reloads only on a content change or
        // an empty cache.
        if (takeContentChanged() || mClientLocation == null) {
            forceLoad();
        }
    }

    /**
     * Must be called from the UI thread
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Must be called from the UI thread
     */
    @Override
    protected void onReset() {
        // Ensure the loader is stopped
        onStopLoading();

        if (mClientLocation != null) {
            onReleaseResources(mClientLocation);
            mClientLocation = null;
        }
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override
    public void onCanceled(Object clientLocation) {
        super.onCanceled(clientLocation);

        // At this point we can release the resources associated with the canceled result.
        onReleaseResources(clientLocation);
    }

    /**
     * Helper function to handle resources that have been released by the stop or reset
     */
    protected void onReleaseResources(Object clientLocation) {
    }
     
    @Override
    public boolean hasFatalException() {
    	// Only a JSONException counts as fatal. A forbidden-access error shows up in
    	// hasAuthorizationException instead.
    	return(error != null &&
    			error instanceof JSONException);
    }
    
    @Override
    public boolean hasAuthorizationException() {
    	return(error != null && error instanceof HTTPForbiddenAccessException);
    }
    	
    @Override
    public Throwable getError() {
    	return (error);
    }
    
    @Override
    public void setError(Throwable err) {
    	error=err;
    }

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}
	
    
}
