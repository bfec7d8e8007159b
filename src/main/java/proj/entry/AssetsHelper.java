package proj.entry;

import proj.debug.Logger;
import proj.store.PreferenceStore;

/**
 * Whether the assets packed in the APK still have to be copied out, kept under
 * SP_KEY_NEED_COPY_ASSETS: true until they are marked copied.
 */
public class AssetsHelper implements Constant {
    private static Logger logger = null;
    private static AssetsHelper instance = null;

    public static void setLogger(Logger logger) {
        AssetsHelper.logger = logger;
    }

    public static AssetsHelper getInstance() {
        if (instance == null) {
            instance = new AssetsHelper();
        }
        return instance;
    }

    private AssetsHelper() {
    }

    public boolean needCopyAssets() {
        PreferenceStore store = PreferenceStore.getInstance();
        return !store.contain(SP_KEY_NEED_COPY_ASSETS) || store.getInt(SP_KEY_NEED_COPY_ASSETS) != 0;
    }

    public void setAssetsCopied(boolean copied) {
        PreferenceStore.getInstance().put(SP_KEY_NEED_COPY_ASSETS, copied ? 0 : 1);
        logger.debug("assets copied:" + copied);
    }
}
