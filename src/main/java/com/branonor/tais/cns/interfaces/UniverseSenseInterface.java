/*
 * Adds nothing to SensesInterface beyond fixing its generic nerve and callback types.
 */
package com.branonor.tais.cns.interfaces;

import com.branonor.tais.cns.Callback;

public abstract class UniverseSenseInterface<N, C extends Callback> extends SensesInterface<N,C> {



}
