/*
 * Runs the base application initialization, then switches the settings surveys option off in the
 * app config.
 */
package com.evmetia.medinav3.custom;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.BaseAppHelper;

public class CustomAppHelper extends BaseAppHelper {

    @Override
    public void onApplicationInit() {
        super.onApplicationInit();

        App.config().put("CONFIG_ENABLE_SETTINGS_SURVEYS", false);
    }
}
