/*
 * Turns a Bixby rule ID into the handler that serves it by stripping the prefix, parsing the rest
 * as an int and testing that number against fixed ranges.
 */
package com.samsung.android.app.executor;

import android.content.Context;
import android.util.Log;

class AHFactory {

    // Picks the handler from the numeric suffix of the rule ID
    static ActionHandler getActionHandler(final String ruleId, Context context) {
        int id = getId(ruleId);
        // An ID that fails to parse gives -1 and also lands here, as do 0, 1 and 2.
        if (id <= 2) {
            return new ScreenshotActionHandler(context);
        } else if (id > 3 && id <= 15 || id >= 38 && id <= 41) {
            return new TouchActionHandler(context);
        } else if (id > 15 && id <= 24 || id == 33 || id == 34 || id == 37) {
            return new SettingsActionHandler(context);
        } else if (id >= 28 && id <= 31 || id == 35 || id == 36) {
            return new MediaActionHandler(context);
        } else if (id == 32) {
            return new AppLaunchActionHandler(context);
        }
        // Numbers 3, 25 to 27 and anything above 41 have no handler.
        return null;
    }

    private static int getId(final String ruleId) {
        String rule = ruleId.replace("BixbyGlobalAction_", "");
        int id= -1;
        try {
            id = Integer.parseInt(rule);
        } catch (NumberFormatException e) {
            Log.w("BGA::(2.2.1)", e.getMessage());
        }
        return id;
    }
}
