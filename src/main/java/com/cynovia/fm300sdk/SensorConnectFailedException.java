/*
 * Checked exception for a failed sensor connection; the wrapper creates one in a static field. Its
 * constructors are protected, so only this package or a subclass can create it.
 */
package com.cynovia.fm300sdk;

public class SensorConnectFailedException extends Exception {

	protected SensorConnectFailedException(String s){
		super(s);
	}
	
	protected SensorConnectFailedException(Throwable c){
		super(c);
	}
	protected SensorConnectFailedException(String s, Throwable c){
		super(s,c);
	}
		
}
