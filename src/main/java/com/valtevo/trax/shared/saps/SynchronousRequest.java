/*
 * Request that a BasicSynchronousRequestVisitable visits according to its concrete type.
 */
package com.valtevo.trax.shared.saps;

public interface SynchronousRequest extends Request
{
	public void visitRequest(BasicSynchronousRequestVisitable visitable);
}
