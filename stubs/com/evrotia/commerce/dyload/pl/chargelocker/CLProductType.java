/*
 * Stand-in for the charge-locker plug-in's product type (outside code: ads, not rebuilt).
 */
package com.evrotia.commerce.dyload.pl.chargelocker;

public enum CLProductType {
    CoolSms
}
