/*
 * Declares an empty class with no fields or methods.
 */
package hl.doctor.utils;

public class PermissionUtils {
}
