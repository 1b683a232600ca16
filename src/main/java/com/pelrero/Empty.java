/*
 * Declares a public class with no members beyond Java's implicit no-argument constructor.
 */
package com.pelrero;

public class Empty {
    
}
