/*
 * An empty class with no members, fields or behavior.
 */
package hl.doctor.lib;

public class Lucene {
}
