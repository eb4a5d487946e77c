package com.hyphenate.exceptions;

/**
 * Stand-in for the Hyphenate IM SDK: the checked exception of its synchronous calls.
 */
public class HyphenateException extends Exception {
}
