/*
 * Checked exception raised when the bundled native libraries cannot be extracted, loaded or
 * linked. Its constructors are protected, so only this package or a subclass can create it.
 */
package com.cynovia.fm300sdk;

public class LibraryLoadFailedException extends Exception {

	protected LibraryLoadFailedException(String s){
		super(s);
	}
	
	protected LibraryLoadFailedException(Throwable c){
		super(c);
	}
	protected LibraryLoadFailedException(String s, Throwable c){
		super(s,c);
	}
		
}
