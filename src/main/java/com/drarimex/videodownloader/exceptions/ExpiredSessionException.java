/*
 * Unchecked exception type with no message, a subtype of IllegalArgumentException.
 */
package com.drarimex.videodownloader.exceptions;

public class ExpiredSessionException extends IllegalArgumentException {}
