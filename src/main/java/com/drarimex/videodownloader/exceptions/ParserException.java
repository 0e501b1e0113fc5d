/*
 * Unchecked IllegalArgumentException subtype, built either with a detail message or without one.
 */
package com.drarimex.videodownloader.exceptions;

public class ParserException extends IllegalArgumentException {

  public ParserException() {

  }

  public ParserException(String message) {
    super(message);
  }

}
