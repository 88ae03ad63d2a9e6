package dorlaren.android.customer.map.loaders;

import android.content.Context;

import java.util.Date;

import org.json.JSONException;

import dorlaren.android.customer.map.data.ScheduleData;
import dorlaren.android.customer.map.remote.HTTPForbiddenAccessException;
import dorlaren.android.customer.map.shared.SimpleRoute;

/**
 * Loads the simple routes visible to a user for a company location and client, cached between
 * starts.
 */
public class SimpleRoutesDataAsyncLoader extends ExceptionHandlingAsyncLoader {
   
    private SimpleRoute[] mSimpleRoutes;
    /**
     * This shadows the base class field, and the overridden accessors below read this one.
     */
    private Throwable error = null;
    private long startTime;
	private String tdsUser;
    private Long companyLocationId;
    private Long clientId;
		
    public SimpleRoutesDataAsyncLoader(Context context, String tdsUser, Long companyLocationId, Long clientId) {
        super(context);
        this.tdsUser = tdsUser;
        this.companyLocationId = companyLocationId;
        this.clientId = clientId;
    }

    /* Runs on a worker thread */
    @Override
    public SimpleRoute[] loadInBackground() {
    	SimpleRoute[] simpleRoutes = null;
    	// Millis at the start of the latest load. It is 0 before any load.
    	startTime = new Date().getTime();
    	try {   		
      		simpleRoutes = 
     	    		ScheduleData.getSimpleRoutes(
    							tdsUser,
   	    						companyLocationId,
   	    						clientId
   	    				);
    		
    		// Cleared on success so an earlier failure is not kept beside fresh routes.
    		error = null;
	    } catch (Exception e) {
	    		// The exception is recorded instead of thrown, and the load returns null.
	    		error=e;
	    }
           
        return simpleRoutes;
    }

    /* Runs on the UI thread */
    @Override
    public void deliverResult(Object simpleRoutes) {
        if (isReset()) {
            // An async query came in while the loader is reset
            onReleaseResources(simpleRoutes);
            return;
        }
        SimpleRoute[] oldSimpleRoutes = mSimpleRoutes;
        // A null result is cached too, so the next onStartLoading loads again.
        mSimpleRoutes = (SimpleRoute[]) simpleRoutes;

        if (isStarted()) {
            super.deliverResult(simpleRoutes);
        }

        // The old array is released after the new one is delivered, and never when the same array
        // returns.
        if (oldSimpleRoutes != null && oldSimpleRoutes != simpleRoutes) {
            onReleaseResources(oldSimpleRoutes);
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
        if (mSimpleRoutes != null) {
            deliverResult(mSimpleRoutes);
        }
        // Reloads on a content change or when nothing is cached.
        if (takeContentChanged() || mSimpleRoutes == null) {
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

        if (mSimpleRoutes != null) {
            onReleaseResources(mSimpleRoutes);
            mSimpleRoutes = null;
        }
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override
    public void onCanceled(Object simpleRoutes) {
        super.onCanceled(simpleRoutes);

        // At this point we can release the resources associated with the canceled result.
        onReleaseResources(simpleRoutes);
    }

    /**
     * Helper function to handle resources that have been released by the stop or reset
     */
    protected void onReleaseResources(Object simpleRoutes) {
    }
     
    @Override
    public boolean hasFatalException() {
    	// Only a JSONException is fatal. A null error gives false.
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
