/*
 * Abstract factory whose subclasses turn an album name into a storage directory.
 */
package pelnenix.cv_img;

import java.io.File;

abstract class AlbumStorageDirFactory {
    public abstract File getAlbumStorageDir(String albumName);
}
