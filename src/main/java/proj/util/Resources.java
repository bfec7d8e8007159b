package proj.util;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * The app's assets and Android resources, for the code that has no Context at hand.
 */
public class Resources {
    private static AssetManager assetManager = null;
    static android.content.res.Resources resourceManager = null;

    public static void setAssetManager(AssetManager assetManager) {
        Resources.assetManager = assetManager;
    }

    public static void setResourceManager(android.content.res.Resources resourceManager) {
        Resources.resourceManager = resourceManager;
    }

    /**
     * @return the names in that asset folder
     */
    public static String[] openPath(String path) throws IOException {
        return assetManager.list(path);
    }

    /**
     * Opens an asset; a leading "/" is taken as the root of the assets.
     */
    public static InputStream getNotCacheResourceAsStream(String path) throws IOException {
        return assetManager.open(path.startsWith("/") ? path.substring(1) : path);
    }
}
