/*
 * Response that a BasicAsynchronousResponseVisitable visits according to its concrete type.
 */
package com.valtevo.trax.shared.saps;

public interface AsynchronousResponse extends Response
{
	public void visitResponse(
			BasicAsynchronousResponseVisitable visitable);
}
