/*
 * Detects whether the stored activity's display has a notch or cutout, and reports a top inset in
 * pixels. onCreate must run first, because every check reads the static activity for its class
 * loader, resources, package manager or window. hasNotchScreen ORs a platform cutout query with
 * several manufacturer-specific probes, most of them reached by reflection on classes that may be
 * absent; each probe catches its own exceptions and falls back to false or 0. getNotchHeight reads
 * a height only when some probe reports a notch.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;

public class NotchHelper {
	/**
	 * Passed as the int argument to isFeatureSupport in hasNotchAtVivo.
	 */
	private static final int VIVO_NOTCH = 0x00000020;
	/**
	 * Set by onCreate and read by every other method here.
	 */
	private static Activity mActivity = null;
	public static void onCreate(Activity activity){
		NotchHelper.mActivity = activity;
	}           

	/**
	 * Reads an integer system property by reflection on the hidden SystemProperties class,
	 * defaulting to 0. If the manufacturer string does not match, or reflection throws one of the
	 * caught exceptions, the result stays 0. hasNotchScreen treats a value of 1 as a notch.
	 */
	public static int getInt(String key) {
		int result = 0;
		try {
			if("Xiaomi".equals(Build.MANUFACTURER)) {
				ClassLoader loader = mActivity.getClassLoader();
				Class<?> SP = loader.loadClass("android.os.SystemProperties");
				Method method = SP.getMethod("getInt", String.class, int.class);
				// getInt is static, so invoke ignores its first argument and the Class object can
				// stand in for an instance.
				result= (int) method.invoke(SP, key, 0);
			}					
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static int getNotchHeight()
	{
		int notchHeight=0;
    try
    {
      // Without a reported notch the status bar is never measured, and 0 is returned.
      if(hasNotchScreen())
      {
        notchHeight = getStatusBarHeight();      
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return notchHeight;
	}

	/**
	 * Starts from the system status_bar_height dimension, then overrides it with the engine's
	 * first safe-area value when that value is positive. For example, a 72 px status bar with a
	 * safe area of [96, ...] gives 96, while [0, ...] keeps 72. getIdentifier returns 0 for a
	 * missing resource, and the check below skips that case.
	 */
	public static int getStatusBarHeight() 
	{
	  int notchHeight = 0;
	  try
		{
			int resourceId = mActivity.getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) 
			{
				notchHeight = mActivity.getResources().getDimensionPixelSize(resourceId);
			}
	      
	    float rect[] = Cocos2dxHelper.getSafeArea();
	    // The cast truncates, so a safe-area value below 1.0 does not override the status bar
	    // height.
	    if((int)rect[0] > 0) 
	    {
	    	notchHeight = (int)rect[0];
	    }
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return notchHeight;
	}

	public static boolean hasNotchAtHuawei() 
	{
		boolean ret = false;
		try 
		{
			ClassLoader classLoader = mActivity.getClassLoader();
			Class<?> HwNotchSizeUtil = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
			Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
			// hasNotchInScreen is invoked statically, so the Class object is passed in place of an
			// instance.
			ret = (boolean) get.invoke(HwNotchSizeUtil);
		} 
		catch (ClassNotFoundException e) 
		{
			Log.e("GameLog", "hasNotchAtHuawei ClassNotFoundException");
		} 
		catch (NoSuchMethodException e) 
		{
		    Log.e("GameLog", "hasNotchAtHuawei NoSuchMethodException");
		} 
		catch (Exception e) 
		{
		    Log.e("GameLog", "hasNotchAtHuawei Exception");
		} 
		finally 
		{
		    return ret;
		}
	}

	public static boolean hasNotchAtOPPO() 
	{
		boolean notchinsc = false;
		try 
		{
			// A device-declared system feature flag, so no reflection is needed here.
			notchinsc = mActivity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return notchinsc;
	}

	public static boolean hasNotchAtVivo() 
	{
		boolean ret = false;
		try 
		{
			ClassLoader classLoader = mActivity.getClassLoader();
			Class<?> FtFeature = classLoader.loadClass("android.util.FtFeature");
			Method get = FtFeature.getMethod("isFeatureSupport", int.class);
			// Any caught exception, including an absent class or method, leaves ret false.
			ret = (boolean) (get.invoke(FtFeature, VIVO_NOTCH));
		} 
		catch (ClassNotFoundException e) 
		{
			Log.e("GameLog", "hasNotchAtVivo ClassNotFoundException");
		} 
		catch (NoSuchMethodException e) 
		{
			Log.e("GameLog", "hasNotchAtVivo NoSuchMethodException");
		} 
		catch (Exception e) 
		{
			Log.e("GameLog", "hasNotchAtVivo Exception");
		} 
		finally 
		{
			return ret;
		}
	}

	public static boolean hasNotchScreen()
	{
		// The OR short-circuits from left to right, so the platform cutout check runs first, and
		// each later probe runs only while the earlier ones return false.
		return isAndroidP() || getInt("ro.miui.notch") == 1 || hasNotchAtHuawei() || hasNotchAtOPPO() || hasNotchAtVivo();
	}

	/**
	 * Returns true only on API 28 or higher, when the decor view's root insets report at least one
	 * cutout bounding rect. getRootWindowInsets returns null until the view is attached, so an
	 * early call gives false.
	 */
	public static boolean isAndroidP() 
	{
	  boolean haveNotch = false;
	  try 
	  {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) 
	    {
	        final View decorView = mActivity.getWindow().getDecorView();
	            
	        WindowInsets wi = decorView.getRootWindowInsets();
            if (wi != null) 
	          {
	            DisplayCutout displayCutout = wi.getDisplayCutout();
	            if (displayCutout != null) 
	            {
	                List<Rect> rects = displayCutout.getBoundingRects();
	                if (rects != null && rects.size() > 0) 
	                {
	                    haveNotch = true;
	                }
	            }
	          }
	    }
	  } 
      catch (Exception ex) 
      {
          ex.printStackTrace();
      }
      return haveNotch;
	}
}
