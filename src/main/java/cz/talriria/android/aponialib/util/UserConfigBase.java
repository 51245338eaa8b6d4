/*
 * Reads the included and excluded log module lists from an optional UserConfig class through
 * reflection, resolving both static no-argument methods once in the static initializer. If the
 * class or either method cannot be found, sClass is null and both getters return a new empty
 * array. Reflection failures during a call also give an empty array, so callers never receive null
 * from these paths.
 */
package cz.talriria.android.aponialib.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class UserConfigBase
{
    public static final String ALL = "all";
    
    private static Class<?> sClass = null;
    private static Method sIncludedMethod;
    private static Method sExcludedMethod;

    static
    {
        try
        {
            sClass = Class.forName("cz.talriria.android.aponialib.util.UserConfig");
            sIncludedMethod = sClass.getMethod("getIncludedLogModules");
            sExcludedMethod = sClass.getMethod("getExcludedLogModules");
        }
        catch (ClassNotFoundException | SecurityException | NoSuchMethodException e)
        {
            // Clears the class even when only the second lookup failed, and the block below then
            // drops any method already found, so both getters share one availability state.
            sClass = null;
        }
        
        if (sClass == null)
        {
            sIncludedMethod = null;
            sExcludedMethod = null;
        }
    }
    
    public static final String[] getIncludedLogModules()
    {
	    String[] result;

	    if (sClass == null)
        {
            result = new String[] {};
        }
	    else
	    {
	        try
            {
                // For a static method, invoke ignores the target, so passing sClass here works
                // like passing null.
                result = (String[])sIncludedMethod.invoke(sClass);
            }
            catch (IllegalArgumentException | IllegalAccessException
                    | InvocationTargetException e)
            {
                result = new String[] {};
            }
	    }
	    
	    return result;
	}

	public static final String[] getExcludedLogModules()
	{
        String[] result;

        if (sClass == null)
        {
            result = new String[] {};
        }
        else
        {
            try
            {
                result = (String[])sExcludedMethod.invoke(sClass);
            }
            catch (IllegalArgumentException | IllegalAccessException
                    | InvocationTargetException e)
            {
                result = new String[] {};
            }
        }
       
        return result;
	}
}
