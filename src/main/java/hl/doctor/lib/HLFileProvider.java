/*
 * A FileProvider subclass with no added behavior, giving the provider its own class name.
 */
package hl.doctor.lib;

import androidx.core.content.FileProvider;

public class HLFileProvider extends FileProvider {
}
