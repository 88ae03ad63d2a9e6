package dorlaren.android.customer.map.loaders;

import android.content.Context;

import java.util.Date;

import org.json.JSONException;

import dorlaren.android.customer.map.data.ScheduleData;
import dorlaren.android.customer.map.remote.HTTPForbiddenAccessException;
import dorlaren.android.customer.map.shared.RequiredVersion;

/**
 * Loads the required version for a bundle identifier and user, cached between starts.
 */
public class VersionCheckAsyncLoader extends ExceptionHandlingAsyncLoader {
   
    private RequiredVersion mRequiredVersion;
    /**
     * This shadows the base class field, and the overridden accessors below use this one.
     */
    private Throwable error = null;
    private long startTime;
	private String bundleIdentifier;
	private String tdsUser;
		
    public VersionCheckAsyncLoader(Context context, String bundleIdentifier, String tdsUser) {
        super(context);
        this.bundleIdentifier = bundleIdentifier;
        this.tdsUser = tdsUser;
    }

    /* Runs on a worker thread */
    @Override
    public RequiredVersion loadInBackground() {
    	RequiredVersion requiredVersion = null;
    	// Millis when the latest load began. It is 0 before any load has run.
    	startTime = new Date().getTime();
    	try {   		
    		requiredVersion = ScheduleData.getRequiredVersion(bundleIdentifier,tdsUser);
    		
    		// Cleared on success so an earlier failure does not linger.
    		error = null;
	    } catch (Exception e) {
	    		// Any exception is kept and the load yields null. Callers must check getError.
	    		error=e;
	    }
           
        return requiredVersion;
    }

    /* Runs on the UI thread */
    @Override
    public void deliverResult(Object requiredVersion) {
        if (isReset()) {
            // An async query came in while the loader is reset
            onReleaseResources(requiredVersion);
            return;
        }
        RequiredVersion oldRequiredVersion = mRequiredVersion;
        // A null result from a failure is cached too, so the next start loads again.
        mRequiredVersion = (RequiredVersion) requiredVersion;

        if (isStarted()) {
            super.deliverResult(requiredVersion);
        }

        // The old value is released after the new one is delivered, and skipped when the same
        // object comes back.
        if (oldRequiredVersion != null && oldRequiredVersion != requiredVersion) {
            onReleaseResources(oldRequiredVersion);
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
        if (mRequiredVersion != null) {
            deliverResult(mRequiredVersion);
        }
        // Reloads on a content change or when nothing is cached.
        if (takeContentChanged() || mRequiredVersion == null) {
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

        if (mRequiredVersion != null) {
            onReleaseResources(mRequiredVersion);
            mRequiredVersion = null;
        }
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override
    public void onCanceled(Object requiredVersion) {
        super.onCanceled(requiredVersion);

        // At this point we can release the resources associated with the canceled result.
        onReleaseResources(requiredVersion);
    }

    /**
     * Helper function to handle resources that have been released by the stop or reset
     */
    protected void onReleaseResources(Object requiredVersion) {
    }
     
    @Override
    public boolean hasFatalException() {
    	// Only a JSONException is fatal, and a null error gives false.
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

	public String getBundleIdentifier() {
		return bundleIdentifier;
	}

	/**
	 * The new value is used by the next load only, and this call does not start one.
	 */
	public void setBundleIdentifier(String bundleIdentifier) {
		this.bundleIdentifier = bundleIdentifier;
	}
	
    
}
