/*
 * Holds one int that is copied from a TestClassB or set directly; toB builds a new TestClassB from
 * it.
 */
package cz.talriria.android.aponialib.test;

public class TestClassC {
    private int i;

    public TestClassC(final TestClassB value) {
    	i = value.getValue();
    }

    public void setValue(int value) {
    	i = value;
    }
    
    public void setValue(TestClassB obj) {
    	i = obj.getValue();
    }
    
    public int getValue() {
    	return i;
    }
    
    public TestClassB toB() {
    	return new TestClassB(i);
    }
}
