/*
 * Loads the native library "mstreamgrid" and exposes streaming control through native methods,
 * following the same per-key caching as the downloader. getInstance creates the static map lazily
 * under the class lock and stores an instance only if its library load succeeded, so a failed load
 * returns null and is retried on the next call. The native methods are synchronized on the
 * instance, so calls through one instance run one at a time, and the two enums turn native int
 * codes into named values.
 */
package kr.co.belrator.mstreamgrid;

import java.util.HashMap;
import java.util.Map;

public class Streaming
{
	/**
	 * Created and read only inside the class-locked getInstance.
	 */
	private static Map<String,Streaming> streamings;
	private boolean isAvailable = false;

	public Streaming()
	{
		// Without the library isAvailable stays false, and getInstance returns null.
		try {
			System.loadLibrary("mstreamgrid");

		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			return;
		} catch (SecurityException e) {
			return;
		} catch (Exception e) {
			return;
		}

		isAvailable = true;
	}

	public synchronized static Streaming getInstance(String key)
	{
		if(streamings==null)
			streamings = new HashMap<String, Streaming>(); 

		if(!streamings.containsKey(key))
		{
			Streaming instance = new Streaming();
			if(!instance.isAvailable)
				return null;

			streamings.put(key, instance);
		}

		return streamings.get(key);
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
		 * Unmatched native codes map to UnKnown instead of null.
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
		 * Compares by numeric value and overloads rather than overrides Object.equals.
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
		 * Compares a StateCode with a StartCode by number only, so Ready and Ok count as equal
		 * because both are 0.
		 */
		public boolean equals(StartCode statusCode) {
			return this.value()==statusCode.value();
		}
	}

	public synchronized native String startStreaming(int threadCount,String savePath);
	public synchronized native int stopStreaming();
	public synchronized native int pauseStreaming();
	public synchronized native int resumeStreaming();
	public synchronized native String getStreamingInfo();
}
