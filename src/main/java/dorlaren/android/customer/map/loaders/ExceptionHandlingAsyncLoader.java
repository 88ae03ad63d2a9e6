/*
 * Stores the Throwable from a failed load and sorts it for callers: a JSONException counts as
 * fatal, and an HTTPForbiddenAccessException counts as an authorization failure.
 */
package dorlaren.android.customer.map.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

import org.json.JSONException;

import dorlaren.android.customer.map.remote.HTTPForbiddenAccessException;

public abstract class ExceptionHandlingAsyncLoader extends AsyncTaskLoader<Object> {

	/**
	 * Null until setError runs; while it is null, both checks return false and getError returns
	 * null.
	 */
	private Throwable error = null;
    
    public ExceptionHandlingAsyncLoader(Context context) {
        super(context);
    }
       
    public boolean hasFatalException() {
    	return(error != null &&
    			error instanceof JSONException);
    }
    
    public boolean hasAuthorizationException() {
    	return(error != null && error instanceof HTTPForbiddenAccessException);
    }
    	
    public Throwable getError() {
    	return (error);
    }
    
    public void setError(Throwable err) {
    	error=err;
    }
}
