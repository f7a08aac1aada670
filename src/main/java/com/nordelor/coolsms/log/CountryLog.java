/*
 * Overrides the country cached in RegionUtil while this log is enabled. enable reads the private
 * static cachedCountry and cachedChina fields by reflection, saves them and writes "us" and false
 * in their place, and disable writes the saved values back, so the originals only return when the
 * two calls are paired.
 */
package com.nordelor.coolsms.log;

import com.nordelor.coolsms.util.RegionUtil;

import java.lang.reflect.Field;

public class CountryLog extends LogWriter {

    @Override
    public String getLogName() {
        return "Country";
    }

    private Object savedCountry;

    private Object savedFlag;

    public CountryLog() {
        super();
    }

    @Override
    public void enable() {
        super.enable();
        try {
            Field cField = RegionUtil.class.getDeclaredField("cachedCountry");
            Field fField = RegionUtil.class.getDeclaredField("cachedChina");
            cField.setAccessible(true);
            fField.setAccessible(true);
            // These fields have no initializer, so values saved here survive even when enable
            // already runs from the LogWriter constructor.
            savedCountry = cField.get(null);
            savedFlag = fField.get(null);
            cField.set(null, "us");
            fField.set(null, new Boolean(false));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

	@Override
	public void disable() {
		super.disable();
		try {
			Field cField = RegionUtil.class.getDeclaredField("cachedCountry");
			Field fField = RegionUtil.class.getDeclaredField("cachedChina");
			cField.setAccessible(true);
			fField.setAccessible(true);
			cField.set(null, savedCountry);
			fField.set(null, savedFlag);
		} catch (Throwable e) {
		    e.printStackTrace();
		}
	}

}
