/*
 * Declares an empty utility class with no fields or methods.
 */
package com.pritano.android.util;

public class TextUtil {
}
