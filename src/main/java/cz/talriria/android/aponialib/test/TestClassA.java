/*
 * Java side of a native-backed object: the constructor calls nativeConstruct, while both release()
 * and finalize() call nativeDestruct.
 */
package cz.talriria.android.aponialib.test;

public class TestClassA
{
    private int mNativePointer;
    
    public TestClassA()
    {
        nativeConstruct();
    }
    
    public void release()
    {
        nativeDestruct();
    }
    
    @Override
    protected void finalize() throws Throwable
    {
        // This runs when the collector finalizes the object, whether or not release() was called
        // before.
        nativeDestruct();
        super.finalize();
    }
    
    public final native void init(int param);
    public final native int next();
    public native String checkNativeMethod();
    public static native String checkStaticNativeMethod();
    
    private final native void nativeConstruct();
    private final native void nativeDestruct();
}
