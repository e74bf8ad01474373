/*
 * Pairs a numeric status with an optional label; toString prints the label, or the number when the
 * label is null, so from(3) prints 3.
 */
package com.branonor.tais.concurrency;

import java.io.Serializable;

public class SessionStatus implements Serializable {

	public int status;

	public String label;

	public SessionStatus(int status, String label) {
		this.status = status;
		this.label = label;
	}

	public static SessionStatus from(int status, String label) {
		return new SessionStatus(status, label);
	}

	public static SessionStatus from(int status) {
		return new SessionStatus(status, null);
	}

	public String toString() {
		return label != null ? label:String.valueOf(status);
	}

}
