/*
 * Stores a list of library file paths and a library version in PreferenceStore through a lazily
 * created singleton. Paths sit under indexed keys built from SP_KEY_LIBRARY_FORMAT, with their
 * number under SP_KEY_LIBRARY_COUNT. getLibraries reads the count and then each key. Every method
 * except getInstance and setLogger logs through the static logger, so setLogger must run first.
 */
package proj.entry;

import java.io.File;
import java.util.ArrayList;

import proj.debug.Logger;
import proj.store.PreferenceStore;

public class LibraryHelper implements Constant
{
    private static Logger logger = null;
    private static LibraryHelper instance = null;
    private LibraryHelper()
    {
    }
    public static LibraryHelper getInstance()
    {
        if(instance == null )
        {
            instance = new LibraryHelper();
        }

        return instance;
    }
    public static void setLogger(Logger logger)
    {
        LibraryHelper.logger = logger;
    }

    /**
     * Formats SP_KEY_LIBRARY_FORMAT with the index, giving one key per list slot.
     */
    private String getKey(int i)
    {
        return String.format(SP_KEY_LIBRARY_FORMAT, i);
    }
    public ArrayList<File> getLibraries()
    {
        ArrayList<File> files = new ArrayList<File>();
        // The stored count bounds the loop, so keys left over from a longer earlier list are not
        // read.
        int count = PreferenceStore.getInstance().getInt(SP_KEY_LIBRARY_COUNT);

        for(int i = 0;i < count;i++)
        {
            String path = PreferenceStore.getInstance().getString(getKey(i)); 
            files.add(new File(path));
            logger.debug("getLibrary:" + path);
        }
        logger.debug("getLibrary,size:" + count);

        return files;
    }
    /**
     * Writes slots 0 to n-1, then the count. Saving 3 files and later 2 leaves slot 2 stored but
     * unread, since the count is then 2.
     */
    public void saveLibraries(ArrayList<File> files)
    {
        int count = files.size();
        for(int i = 0;i < count;i++)
        {
            String key = getKey(i);
            String path = files.get(i).getAbsolutePath();
            PreferenceStore.getInstance().put(key, path);
            logger.debug("saveLibrary:" + path);
        }
        PreferenceStore.getInstance().put(SP_KEY_LIBRARY_COUNT, count);
        logger.debug("saveLibraries,size:" + count);
    }

	public int getLibVersion() {
		// Stays -1 when no version was ever saved.
		int libVersion = -1;

		if( !PreferenceStore.getInstance().contain(SP_KEY_LIBRARY_VERSION) ){
			logger.warn("Share Preference has no lib ver key, use "+libVersion );
		}else{
			libVersion = PreferenceStore.getInstance().getInt(SP_KEY_LIBRARY_VERSION);
			logger.debug("get appdata lib version is:"+libVersion );
		}
		return libVersion;
	}

	public void saveLibVersion(int ver) {
		PreferenceStore.getInstance().put(SP_KEY_LIBRARY_VERSION, ver);
		logger.debug("save Library Version to appdata:"+ver);
		
	}
}
