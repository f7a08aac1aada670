/*
 * Builds one shared instance lazily under the class lock. On devices whose brand contains
 * "samsung", the constructor parses the Kies Device.xml file once; on other brands nothing is read
 * and the dual-SIM flag stays false. isDualSimSupported then combines the parsed flag with a fixed
 * list of excluded models.
 */
package com.nordelor.coolsms.sim;

import android.os.Build;
import android.util.Xml;

import com.nordelor.coolsms.util.Loger;

import java.io.File;
import java.io.FileInputStream;

import org.xmlpull.v1.XmlPullParser;

/*
 * Reads the Samsung Kies device description to find out whether the device supports dual SIM.
 */
public class KiesDeviceInfo {
    private static KiesDeviceInfo instance;
    
    private String baseModelName;
    private String projectName;
    private boolean dualSimSupported;
    
    private KiesDeviceInfo() {
        if (Build.BRAND.toLowerCase().contains("samsung")) {
            parseKiesDevice();
        }
    }
    
    public synchronized static KiesDeviceInfo getInstance() {
        if (instance == null) {
            instance = new KiesDeviceInfo();
        }
        return instance;
    }
    
    private void parseKiesDevice() {
        final String TAG_BASE_MODEL = "BaseModelName";
        final String TAG_PROJECT = "ProjectName";
        final String TAG_SUPPORT_DUAL_SIM = "SupportDualSim";

        FileInputStream inputStream = null;

        try {
            File f = new File("/system/etc/kies/Device.xml");
            // Falls back to the path under /etc when the /system one is not a regular file.
            if (!f.isFile()) {
                f = new File("/etc/kies/Device.xml");
            }
            // 此处提前检查是否可读, 不可读的可以快速返回
            if (!f.canRead()) {
                return;
            }

            inputStream = new FileInputStream(f);

            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(inputStream, "UTF-8");
            int event = parser.getEventType();
            // Each matching start tag overwrites the stored value, so when a tag repeats the last
            // one wins.
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                case XmlPullParser.START_TAG:
                    String tag = parser.getName();
                    if (TAG_BASE_MODEL.equals(tag)) {
                        baseModelName = parser.getAttributeValue(null, "value");
                    } else if (TAG_PROJECT.equals(tag)) {
                        projectName = parser.getAttributeValue(null, "value");
                    } else if (TAG_SUPPORT_DUAL_SIM.equals(tag)) {
                        // Only a value attribute equal to "true", ignoring case, sets the flag; a
                        // missing attribute gives false.
                        dualSimSupported = "true".equalsIgnoreCase(parser.getAttributeValue(null, "value"));
                    }
                    break;
                }
                event = parser.next();
            }

        } catch (Throwable e) {
            Loger.d("KiesDevice", "", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable th) {
                    Loger.d("KiesDevice", "", th);
                }

            }
        }

    }

    public boolean isDualSimSupported() {
        // For example, a GT-S7500 whose file declares SupportDualSim true still returns false.
        return dualSimSupported && !isExcludedModel();
    }
    
    private boolean isExcludedModel() {
        // Models whose Kies description is not trusted for dual SIM support
        String model = Build.MODEL;
        if ("GT-S7500".equals(model) || "GT-S7508".equals(model)
                || "SM-G9006V".equals(model)) {
            return true;
        }
        return false;
    }
}
