/*
 * Loads the protect native library when the class is initialized; a load failure is only printed.
 */
package com.velreren;

import android.content.Context;

public class Protect {
    
	static {
		try {
			System.loadLibrary("protect");
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	public static native String degradeCoreProps(Context context);
	
	private static native String getCorePropsInfo(Context context);
	
	/**
	 * Casts any Object to Context, so passing any other type throws ClassCastException.
	 */
	public static String readCoreProps(Object context){
		return getCorePropsInfo((Context) context);
	}
}
