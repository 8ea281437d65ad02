/*
 * Empty class with no fields or methods.
 */
package com.syrivan.bo;

public class Header {
}
