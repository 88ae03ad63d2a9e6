package dorlaren.android.customer.map.loaders;

import android.content.Context;

import java.util.Date;
import java.util.List;

import org.json.JSONException;

import dorlaren.android.customer.map.data.ScheduleData;
import dorlaren.android.customer.map.remote.HTTPForbiddenAccessException;
import dorlaren.android.customer.map.shared.ForecastingUpdateResponse;

/**
 * Loads forecasting responses for the selected routes with the given display options, cached
 * between starts.
 */
public class ForecastingUpdateRequestInfoAsyncLoader extends ExceptionHandlingAsyncLoader {
   
    private ForecastingUpdateResponse[] mForecastingUpdateResponses = null;
    /**
     * This shadows the base class field, and all error accessors here are overridden to use it.
     */
    private Throwable error = null;
    private long startTime;
    
	private List<Integer> routeId;
	private Long stopId;
	private int stopOffset;
    private boolean displayScheduleAsMinutes = false;
    private boolean noPredictionsInDisplaySchedule = false;
    /**
     * The constructor always replaces these initial values.
     */
    private int displayScheduleLength = 3;

	
    private String tdsUser;
    private Long companyLocationId;
		
    public ForecastingUpdateRequestInfoAsyncLoader(
    		Context context, List<Integer> routeId, 
      		Long stopId, int stopOffset, 
    		String tdsUser, 
    		Long companyLocationId,
    		boolean displayMinutes,
    		boolean noSchedule,
    		int displayScheduleLength
    		) {
        super(context);
        this.routeId = routeId;
		this.stopId = stopId;
		this.stopOffset = stopOffset;
        this.tdsUser = tdsUser;
        this.companyLocationId = companyLocationId;
        this.displayScheduleAsMinutes = displayMinutes;
        this.noPredictionsInDisplaySchedule = noSchedule;
        this.displayScheduleLength = displayScheduleLength;
    }

    /* Runs on a worker thread */
    @Override
    public ForecastingUpdateResponse[] loadInBackground() {
    	ForecastingUpdateResponse[] forecastingUpdateResponses = null;
    	// Millis when the latest load began. It is 0 until the first load.
    	startTime = new Date().getTime();
    	try {    
    		// The two flags go in the reverse order of the constructor's parameters:
    		// no-predictions first, then minutes.
    		forecastingUpdateResponses = ScheduleData.getForecastingUpdateResponse(
    				routeId, 
    				noPredictionsInDisplaySchedule, 
    				displayScheduleAsMinutes, 
    				displayScheduleLength, 
    				tdsUser, 
    				companyLocationId
    				);
    		// Cleared on success so a stale failure does not stick to a good result.
    		error = null;
	    } catch (Exception e) {
	    		// Any exception is stored and the load yields null. Callers must check getError.
	    		error=e;
	    }
           
        return forecastingUpdateResponses;
    }

    /* Runs on the UI thread */
    @Override
    public void deliverResult(Object forecastingUpdateResponses) {
        if (isReset()) {
            // An async query came in while the loader is reset
            onReleaseResources(forecastingUpdateResponses);
            return;
        }
        ForecastingUpdateResponse[] oldResponses = mForecastingUpdateResponses;
        // The result must be a ForecastingUpdateResponse array or null, or this cast throws. A
        // null result is cached and forces a reload on the next start.
        mForecastingUpdateResponses = (ForecastingUpdateResponse[]) forecastingUpdateResponses;

        if (isStarted()) {
            super.deliverResult(forecastingUpdateResponses);
        }

        // The old array is released only after the new one is delivered, and only when it is a
        // different object.
        if (oldResponses != null && oldResponses != forecastingUpdateResponses) {
            onReleaseResources(oldResponses);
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
        if (mForecastingUpdateResponses != null) {
            deliverResult(mForecastingUpdateResponses);
        }
        // A cached result was already delivered above. This reloads only on a content change or an
        // empty cache.
        if (takeContentChanged() || mForecastingUpdateResponses == null) {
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

        if (mForecastingUpdateResponses != null) {
            onReleaseResources(mForecastingUpdateResponses);
            mForecastingUpdateResponses = null;
        }
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override
    public void onCanceled(Object forecastingUpdateResponses) {
        super.onCanceled(forecastingUpdateResponses);

        // At this point we can release the resources associated with the canceled result.
        onReleaseResources(forecastingUpdateResponses);
    }

    /**
     * Helper function to handle resources that have been released by the stop or reset
     */
    protected void onReleaseResources(Object forecastingUpdateResponses) {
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
	 * The new values are used by the next load, and this call does not start one.
	 */
	public void updateParms(List<Integer> routeId, Long stopId, int stopOffset, int routeOffset, int glnsOffset) {
		this.routeId = routeId;
		this.stopId = stopId;
		this.stopOffset = stopOffset;
	}

	public int getStopOffset() {
		return stopOffset;
	}

	public List<Integer> getRouteId() {
		return routeId;
	}

	public Long getStopId() {
		return stopId;
	}

	public void setStopId(Long stopId) {
		this.stopId = stopId;
	}

	
}
