/*
 * Stand-in for the commerce ad SDK's user-tag answer. The stand-in SDK never answers with one.
 */
package com.evrotia.commerce.ad.bean;

import java.util.ArrayList;
import java.util.List;

public class AdUserTagInfoBean {

    private final List<String> mUserTags = new ArrayList<String>();

    public List<String> getUserTags() {
        return mUserTags;
    }
}
