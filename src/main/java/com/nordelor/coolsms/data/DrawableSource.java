/*
 * Contract for objects that hand out a bitmap drawable and can be asked to refresh it.
 */
package com.nordelor.coolsms.data;

import android.graphics.drawable.BitmapDrawable;

public abstract interface DrawableSource
{
  public abstract BitmapDrawable getDrawable();

  public abstract void refresh();
}
