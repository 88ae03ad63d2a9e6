package dorlaren.android.customer.map.loaders;

import android.content.Context;

import java.util.Date;

import org.json.JSONException;

import dorlaren.android.customer.map.data.ScheduleData;
import dorlaren.android.customer.map.remote.HTTPForbiddenAccessException;
import dorlaren.android.customer.map.shared.ClientLocation;

/**
 * Loads every ClientLocation for a company and user as one array, kept cached between starts.
 */
public class ClientLocationsAsyncLoader extends ExceptionHandlingAsyncLoader {
   
    private ClientLocation[] mClientLocations;
    /**
     * This shadows the base class field, and the overridden accessors below use this one.
     */
    private Throwable error = null;
    private long startTime;
    private String tdsUser;
    private Long companyId;
		
    public ClientLocationsAsyncLoader(Context context, Long companyId, String tdsUser) {
        super(context);
        this.companyId = companyId;
        this.tdsUser = tdsUser;
    }

    /* Runs on a worker thread */
    @Override
    public ClientLocation[] loadInBackground() {
    	ClientLocation[] clientLocations = null;
    	// Millis at the start of the latest load. It is 0 before any load has run.
    	startTime = new Date().getTime();
    	try {   		
    		clientLocations = ScheduleData.getClientLocations(companyId, tdsUser);
    		// Reset on success so an earlier failure is not reported alongside fresh data.
    		error = null;
	    } catch (Exception e) {
	    		// Any exception is recorded and the load returns null instead of throwing.
	    		error=e;
	    }
           
        return clientLocations;
    }

    /* Runs on the UI thread */
    @Override
    public void deliverResult(Object clientLocations) {
        if (isReset()) {
            // An async query came in while the loader is reset
            onReleaseResources(clientLocations);
            return;
        }
        ClientLocation[] oldClientLocations = mClientLocations;
        // A null array from a failure is cached as well, so the next start loads again.
        mClientLocations = (ClientLocation[]) clientLocations;

        if (isStarted()) {
            super.deliverResult(clientLocations);
        }

        // Released after delivery, and skipped when the same array is delivered again.
        if (oldClientLocations != null && oldClientLocations != clientLocations) {
            onReleaseResources(oldClientLocations);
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
        if (mClientLocations != null) {
            deliverResult(mClientLocations);
        }
        // Forces a load when content changed or nothing usable is cached.
        if (takeContentChanged() || mClientLocations == null) {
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

        if (mClientLocations != null) {
            onReleaseResources(mClientLocations);
            mClientLocations = null;
        }
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override
    public void onCanceled(Object clientLocations) {
        super.onCanceled(clientLocations);

        // At this point we can release the resources associated with the canceled result.
        onReleaseResources(clientLocations);
    }

    /**
     * Helper function to handle resources that have been released by the stop or reset
     */
    protected void onReleaseResources(Object clientLocations) {
    }
     
    @Override
    public boolean hasFatalException() {
    	// A null error or any type other than JSONException gives false.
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
	
    
}
