/*
 * Loads the native library "mgrid" and exposes download control through native methods.
 * getInstance keeps one instance per key in a lazily created static map and caches only instances
 * whose library load succeeded, so callers get null when loading fails and the next call with that
 * key tries again. The native methods are synchronized on the instance, so calls through one
 * instance run one at a time. StartCode and StateCode turn the native int codes into enum values.
 */
package kr.co.belrator.mgrid;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Downloader
{
	/**
	 * Created and read only inside the class-locked getInstance.
	 */
	private static Map<String,Downloader> downloaders;
	private boolean isAvailable = false;

	public Downloader()
	{
		try {
			System.loadLibrary("mgrid");

			// Reached only if loadLibrary did not throw, which makes this instance eligible for
			// caching.
			isAvailable = true;

		} catch (UnsatisfiedLinkError e) {
			Log.d("1", "Load Downloader ERROR");
			e.printStackTrace();
		}
	}
	
	public synchronized static Downloader getInstance(String key)
	{
		if(downloaders==null)
			downloaders = new HashMap<String, Downloader>(); 
		
		if(!downloaders.containsKey(key))
		{
			Downloader instance = new Downloader();
			if(!instance.isAvailable)
				return null;
			
			downloaders.put(key, instance);
		}
		
		return downloaders.get(key);
	}
	
	public static enum StartCode{
	    UnKnown(-999) ,
		Ok(0),
		ErrAlreadyFileExist(-1),
		ErrParameter(-2),
		ErrWrite(-3),
		ErrSpaceLack(-4),
		ErrDirectoryError(-5),
		ErrWorking(-6);
		
		
		int value;
		StartCode(int value){
			this.value = value;
		}
		public int value() { return this.value; }
        /**
         * Linear scan over the constants; an unmatched number such as 7 gives UnKnown rather than
         * null.
         */
        public static StartCode valueOfNum(int num){
            for (StartCode item : StartCode.values()){
                if (item.value()==num){
                    return item;
                } 
            }
            return UnKnown;
        } 
        /**
         * An overload, not an override of Object.equals, so collections and == still compare by
         * identity.
         */
        public boolean equals(StartCode statusCode) {
            return this.value()==statusCode.value();
        }
		
	}
	
	public static enum StateCode{
		UnKnown(-999),
		Ready(0),
		Connectiong(1),
		Sending(2),
		Complete(3),
		Abort(4),
		Error(5),
		ErrorNetwork(6);
		
		int value;
		StateCode(int value){
			this.value = value;
		}
		public int value() { return this.value; }
        public static StateCode valueOfNum(int num){
            for (StateCode item : StateCode.values()){
                if (item.value()==num){
                    return item;
                } 
            }
            return UnKnown;
        } 
        /**
         * Takes a StartCode and compares numbers only, so StateCode.Ready equals StartCode.Ok
         * because both are 0.
         */
        public boolean equals(StartCode statusCode) {
            return this.value()==statusCode.value();
        }
	}
	
    public synchronized native String startDownload(int threadCount,String savePath);
    public synchronized native int stopDownload();
    public synchronized native int resumeDownload();
    public synchronized native int pauseDownload();
    public synchronized native String getDownInfo();
    public synchronized native byte[] readBlock(long pointer);
}
