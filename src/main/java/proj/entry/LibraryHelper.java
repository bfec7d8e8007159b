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

    private String getKey(int i)
    {
        return String.format("library_prefix_%1$d", i);
    }
    public ArrayList<File> getLibraries()
    {
        ArrayList<File> files = new ArrayList<File>();
        int count = PreferenceStore.getInstance().getInt("library_count");

        for(int i = 0;i < count;i++)
        {
            String path = PreferenceStore.getInstance().getString(getKey(i)); 
            files.add(new File(path));
            logger.debug("getLibrary:" + path);
        }
        logger.debug("getLibrary,size:" + count);

        return files;
    }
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
        PreferenceStore.getInstance().put("library_count", count);
        logger.debug("saveLibraries,size:" + count);
    }

	public int getLibVersion() {
		int resVersion = -1;

		if( !PreferenceStore.getInstance().contain("library_version_") ){
			logger.warn("Share Preference has no lib ver key, use "+resVersion );
		}else{
			resVersion = PreferenceStore.getInstance().getInt("library_version_");
			logger.debug("get appdata lib version is:"+resVersion );
		}
		return resVersion;
	}

	public void saveLibVersion(int ver) {
		PreferenceStore.getInstance().put("library_version_", ver);
		logger.debug("save Library Version to appdata:"+ver);
		
	}
}
