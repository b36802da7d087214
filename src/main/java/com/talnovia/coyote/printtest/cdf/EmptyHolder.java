/*
 * Declares a class with no fields or methods beyond the implicit constructor.
 */
package com.talnovia.coyote.printtest.cdf;

public class EmptyHolder {
}
