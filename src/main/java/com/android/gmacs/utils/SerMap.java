/*
 * Wraps a String-to-String HashMap so it can travel as one Serializable value.
 */
package com.android.gmacs.utils;

import java.io.Serializable;
import java.util.HashMap;

public class SerMap implements java.io.Serializable {

	public java.util.HashMap<String, String> map;
	public SerMap(HashMap<String, String> map){
		this.map=map;
	}
}
