package proj.util;

import proj.unions.package_info;

public class I18n {
    /**
     * @return the string resource named key, formatted with args as Context.getString does
     */
    public static String c(String key, Object... args) {
        android.content.res.Resources res = Resources.resourceManager;
        return res.getString(res.getIdentifier(key, "string", package_info.package_name), args);
    }
}
