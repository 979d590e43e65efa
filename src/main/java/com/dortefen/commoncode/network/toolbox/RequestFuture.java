/*
 * Turns a queued, asynchronous request into a blocking call. Each constructor builds a JSON, XML
 * or bytes request that reports back to this object as its listener. doRequest adds that request
 * to a RequestQueue and blocks in get until onResponse or onErrorResponse stores the outcome and
 * calls notifyAll. The result, the received flag and the error are shared between the delivering
 * thread and the waiting caller, and are read and written under this object's monitor.
 */
package com.dortefen.commoncode.network.toolbox;

import com.dortefen.commoncode.network.Listener;
import com.dortefen.commoncode.network.Request;
import com.dortefen.commoncode.network.RequestQueue;
import com.dortefen.commoncode.network.VolleyError;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.cookie.Cookie;

/**
 * A future implementation that can 1) Return the response or an error when it becomes available
 * (implements Future&lt;T&gt;) and 2) be used as a callback for a request that will
 * immediately know when that request fails. (implements {@link Listener}).
 */
public class RequestFuture<T> implements Future<T>, Listener<T> {

	/**
	 * Timeout used by the doRequest overloads that take none: 10 * 1000 = 10000 ms.
	 */
	private static final long DEFAULT_TIMEOUT_MS = 10 * 1000L;
	
    private BaseRequset<T> request;
    private boolean resultReceived = false;
    private T result;
    private VolleyError exception;

    public RequestFuture(int method, String url, Map<String, String> params, IAbsJsonParser absJsonParser) {
    	request = new JsonRequest<T>(method, url, params, absJsonParser, this);
	}
    
    public RequestFuture(int method, String url, Map<String, String> params, IAbsXmlParser absXmlParser) {
    	request = new XmlRequest<T>(method, url, params, absXmlParser, this);
	}
    
    
    public RequestFuture(String url, Map<String, String> params) {
    	request = new BytesRequest<T>(url, params, this);
	}
    
    public RequestFuture(String url, Map<String, String> params,IAbsJsonParser absJsonParser) {
    	request = new JsonRequest<T>(url, params, absJsonParser, this);
	}
    
    public RequestFuture(String url, Map<String, String> params,IAbsXmlParser absXmlParser) {
    	request = new XmlRequest<T>(url, params, absXmlParser, this);
	}
	
    
    public T doRequest(RequestQueue requestQueue, long timeOutMs, boolean shouldClear)throws InterruptedException, ExecutionException, TimeoutException {
    	// shouldClear is passed unchanged to setShouldCache.
    	request.setShouldCache(shouldClear);
    	requestQueue.add(request);
    	// Blocks for up to timeOutMs; a timeout raises TimeoutException, and a delivered error
    	// raises ExecutionException wrapping the VolleyError.
    	T result = this.get(timeOutMs,TimeUnit.MILLISECONDS);
    	return result;
    }

    public T doRequest(RequestQueue requestQueue,boolean shouldClear)throws ExecutionException, InterruptedException, TimeoutException {
       return this.doRequest(requestQueue,DEFAULT_TIMEOUT_MS,shouldClear);
    }
    
    public T doRequest(RequestQueue requestQueue)throws ExecutionException, InterruptedException, TimeoutException {
        return this.doRequest(requestQueue,DEFAULT_TIMEOUT_MS,false);
     }
    
    public T doRequest(RequestQueue requestQueue,long timeOutInMS)throws ExecutionException, InterruptedException, TimeoutException {
        return this.doRequest(requestQueue,timeOutInMS,false);
     }
    
    @Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        if (request == null) { //is not start to do request,renturn false
            return false;
        }

        // Only a request that has no result or error yet is canceled; once it is done, cancel
        // returns false.
        if (!isDone()) { //is in execute,cancel it
            request.cancel();
            return true;
        }
        return false;  //is in finish ,return false
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        try {
            return doGet(null);
        } catch (TimeoutException e) {
            // doGet(null) waits with no limit; a TimeoutException from it is rethrown unchecked as
            // AssertionError.
            throw new AssertionError(e);
        }
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return doGet(TimeUnit.MILLISECONDS.convert(timeout, unit));
    }

    /**
     * An error takes precedence over a result and is checked both before and after waiting. A null
     * timeout waits with no limit, while a timeout of 0 or less skips waiting, so an unfinished
     * request throws TimeoutException at once.
     */
    private synchronized T doGet(Long timeoutMs) throws InterruptedException,ExecutionException, TimeoutException {
        if (exception != null) {
            throw new ExecutionException(exception);
        }

        if (resultReceived) {
            return result;
        }

        if (timeoutMs == null) {
            wait(0);
        } else if (timeoutMs > 0) {
            wait(timeoutMs);
        }

        if (exception != null) {
            throw new ExecutionException(exception);
        }

        // The wait is not repeated: waking without a result, for whatever reason, ends in
        // TimeoutException.
        if (!resultReceived) {
            throw new TimeoutException();
        }

        return result;
    }

    @Override
    public boolean isCancelled() {
       // Copied to a local so the null check and the call use the same reference.
       Request current = request;
       if (current == null) {
           return false;
       }
      return current.isCanceled();
    }

    @Override
    public synchronized boolean isDone() {
        // A canceled request counts as done even with no result or error.
        return resultReceived || exception != null || isCancelled();
    }

	@Override
	public void onPreRequest() {
		
	}

    @Override
    public synchronized void onResponse(T response) {
        // Kept as a separate flag so that a null response still counts as received.
        resultReceived = true;
        result = response;
        notifyAll();
    }

    @Override
    public synchronized void onErrorResponse(VolleyError error) {
        // Does not set resultReceived; doGet checks the exception first, so waiting callers get
        // ExecutionException.
        exception = error;
        notifyAll();
    }
    
	@Override
	public void onUsedCache() {
		
	}

	public List<Cookie> getCookie(){
		return request.getCooKie();
	}
	
	public void addHeader(String name,String value){
		request.addHeader(name, value);
	}
	
	public void addHeaders(Map<String,String> headers){
		request.addHeaders(headers);
	}
}
