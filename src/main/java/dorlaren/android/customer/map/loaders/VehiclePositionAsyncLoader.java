package dorlaren.android.customer.map.loaders;

import android.content.Context;

import java.util.Date;

import org.json.JSONException;

import dorlaren.android.customer.map.data.ScheduleData;
import dorlaren.android.customer.map.remote.HTTPForbiddenAccessException;
import dorlaren.android.customer.map.shared.VehicleOnRoute;

/**
 * Loads vehicle positions for the selected routes, cached between starts.
 */
public class VehiclePositionAsyncLoader extends ExceptionHandlingAsyncLoader {
   
    private VehicleOnRoute[] mVehicles;
    /**
     * This shadows the base class field, and every error accessor here is overridden to use it.
     */
    private Throwable error = null;
    private long startTime;
    private Long companyLocationId;
    private String tdsUser;
	private int[] selectedRoutes;
		
    public VehiclePositionAsyncLoader(Context context, int[] selectedRoutes, String tdsUser, Long companyLocationId) {
        super(context);
        this.selectedRoutes = selectedRoutes;
        this.companyLocationId = companyLocationId;
        this.tdsUser = tdsUser;
    }

    /* Runs on a worker thread */
    @Override
    public VehicleOnRoute[] loadInBackground() {
    	// Starts as an empty array, so both the no-routes case and a failed request yield an empty
    	// array instead of null.
    	VehicleOnRoute[] vehicles = new VehicleOnRoute[0];
    	// Millis when the latest load began. It is 0 until a load runs.
    	startTime = new Date().getTime();
    	try {
    		// With no routes selected, no request is made and error is cleared. A null array
    		// throws here and is recorded as the error.
    		if (selectedRoutes.length > 0) 
    			vehicles = ScheduleData.getVehicleRoutes(selectedRoutes, tdsUser, companyLocationId);
    		
    		error = null;
	    } catch (Exception e) {
	    		error=e;
	    }
           
        return vehicles;
    }

    /* Runs on the UI thread */
    @Override
    public void deliverResult(Object vehicles) {
        if (isReset()) {
            // An async query came in while the loader is reset
            onReleaseResources(vehicles);
            return;
        }
        VehicleOnRoute[] oldVehicles = mVehicles;
        // Because loads never return null, an empty result is still cached, and only a content
        // change forces a reload.
        mVehicles = (VehicleOnRoute[]) vehicles;

        if (isStarted()) {
            super.deliverResult(vehicles);
        }

        // The old array is released after the new one is delivered, and only if it is a different
        // object.
        if (oldVehicles != null && oldVehicles != vehicles) {
            onReleaseResources(oldVehicles);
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
        if (mVehicles != null) {
            deliverResult(mVehicles);
        }
        // A cached array was already delivered above. A fresh load needs a content change unless
        // nothing is cached.
        if (takeContentChanged() || mVehicles == null) {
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

        if (mVehicles != null) {
            onReleaseResources(mVehicles);
            mVehicles = null;
        }
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override
    public void onCanceled(Object vehicles) {
        super.onCanceled(vehicles);

        // At this point we can release the resources associated with the canceled result.
        onReleaseResources(vehicles);
    }

    /**
     * Helper function to handle resources that have been released by the stop or reset
     */
    protected void onReleaseResources(Object vehicles) {
    }
     
    @Override
    public boolean hasFatalException() {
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

	/**
	 * The new routes are used by the next load only, and this call does not start one.
	 */
	public void setSelectedRoutes(int[] selectedRoutes) {
		this.selectedRoutes = selectedRoutes;
		
	}
	
    
}
