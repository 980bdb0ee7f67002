/*
 * Parses a comma-separated list of language tags into an Android LocaleList.
 */
package unnamed;

import android.os.LocaleList;

public abstract class LocaleUtil {
    public static LocaleList parseLocales(String tags) {
        return LocaleList.forLanguageTags(tags);
    }
}
