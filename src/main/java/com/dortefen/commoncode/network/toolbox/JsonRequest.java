/*
 * Request whose body text is turned into a T by a supplied IAbsJsonParser; the shorter
 * constructors pass method 0 and/or a null listener to the full constructor.
 */
package com.dortefen.commoncode.network.toolbox;

import com.dortefen.commoncode.network.Listener;

import java.util.Map;

/**
 * JSON请求，返回Bean<T>。
 * 
 * 
 */
public class JsonRequest<T> extends BaseRequset<T>{
	private IAbsJsonParser parser;
   
    public JsonRequest(int method, String url, Map<String, String> params, IAbsJsonParser parser, Listener<T> listener) {
    	super(method, url, params, listener);
    	this.parser = parser;
    }
    @Override
	protected T parseBody(String string) throws Exception {
		// A null parser gives a null body; otherwise the parser's result is cast to T unchecked,
		// so a wrong type fails only where the caller uses the value.
		return parser != null ? (T) parser.parse(string) : null;
	}
   public JsonRequest(String url, Map<String, String> params,IAbsJsonParser parser, Listener<T> listener) {
	   this(0,url, params,parser,listener);
    }
   public JsonRequest(String url, Map<String,String> params,IAbsJsonParser parser) {
	   this(0,url, params,parser,null);
    }
   public JsonRequest(int method, String url,Map<String, String> params,IAbsJsonParser parser) {
	   this(method,url, params,parser,null); 
   }
	
}
