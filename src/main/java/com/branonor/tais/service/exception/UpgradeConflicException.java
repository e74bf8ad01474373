/*
 * Checked exception with no members, so instances carry no message.
 */
package com.branonor.tais.service.exception;

public class UpgradeConflicException extends Exception {
}
