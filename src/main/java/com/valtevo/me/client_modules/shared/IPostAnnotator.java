package com.valtevo.me.client_modules.shared;

import com.valtevo.me.client_modules.shared.content_core.CoreChannel;

/**
 * interface for instances which are called, after an AnnotatableChannel 
 * was annotated with content and no receivers for this channel were 
 * found.  
 *
 */
public interface IPostAnnotator {
	
	/**
	 * 
	 * @param ch the channel that just got annotated, which 
	 *        was determined as "not balaned" in the point of 
	 *        control
	 */
	public void postAnnotateChannel(CoreChannel ch);

}
