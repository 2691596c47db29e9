/*
 * Subclass of FileProvider that adds no behaviour; all URI handling comes from FileProvider.
 */
package dalvitor.actionmovie.free;

import androidx.core.content.FileProvider;

public class ShareFileProvider extends FileProvider {
}
