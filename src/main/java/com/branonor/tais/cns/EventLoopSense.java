/*
 * Contract for types that expose one no-argument, void dispatch method.
 */
package com.branonor.tais.cns;

public interface EventLoopSense {

	public void dispatch();

}
