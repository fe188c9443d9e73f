/*
 * Prints three lines to standard output: the process allocation counts, the allocation sizes, and
 * the shared dirty memory of the Dalvik heap, the native heap and other areas. The same print runs
 * whether the object is used as a Runnable or registered with the Animator as an IAnimatable, so
 * it can be scheduled either way.
 */
package com.valtevo.me.client_modules.android.tools;

import android.os.Debug;

/**
 * reporter to debug memory usage, use for debugging purposes only
 * @see IAnimatable
 */
public class MemoryReporter implements IAnimatable, Runnable {
	
	/**
	 * One buffer is reused for all three lines and cleared before each, so no text carries over
	 * from the previous line.
	 */
	private StringBuffer	stringBuffer;
	/**
	 * Refilled by Debug.getMemoryInfo on every report, so one object serves all calls instead of a
	 * new one per report.
	 */
	private Debug.MemoryInfo	memInfo;
	
	public MemoryReporter() {
		this.stringBuffer = new StringBuffer();
		this.memInfo = new Debug.MemoryInfo();
	}

	@Override
	public void run() {
		writeMem();
	}
	
	@Override
	public void animationStep() {
		writeMem();
	}
	
	private void writeMem() {
		stringBuffer.delete(0, stringBuffer.length());
		stringBuffer.append("mem count global/external: ");
		stringBuffer.append(Debug.getGlobalAllocCount());
		stringBuffer.append("/");
		stringBuffer.append(Debug.getGlobalExternalAllocCount());
		System.out.println(stringBuffer.toString());
		
		stringBuffer.delete(0, stringBuffer.length());
		stringBuffer.append("mem size global/external: ");
		stringBuffer.append(Debug.getGlobalAllocSize());
		stringBuffer.append("/");
		stringBuffer.append(Debug.getGlobalExternalAllocSize());
		System.out.println(stringBuffer.toString());
		
		stringBuffer.delete(0, stringBuffer.length());
		Debug.getMemoryInfo(memInfo);
		stringBuffer.append("mem dirty dalvik/native/other: ");
		stringBuffer.append(memInfo.dalvikSharedDirty);
		stringBuffer.append("/");
		stringBuffer.append(memInfo.nativeSharedDirty);
		stringBuffer.append("/");
		stringBuffer.append(memInfo.otherSharedDirty);
		System.out.println(stringBuffer.toString());
	}


}
