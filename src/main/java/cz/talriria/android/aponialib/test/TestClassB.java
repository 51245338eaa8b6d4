/*
 * Test object holding one int value that it changes in place. Every constructor and operation logs
 * through the shared sLog. It converts to and from TestClassC.
 */
package cz.talriria.android.aponialib.test;

import cz.talriria.android.aponialib.Log;

public class TestClassB {
    public static final int DEFAULT_VALUE = 10;
    private static final Log sLog = new Log(TestClassB.class.getSimpleName());
    
    /**
     * Each constructor adds one and finalize subtracts one, so this counts objects created but not
     * yet finalized.
     */
    public static int count = 0;
    
    private int value;
    /**
     * Nothing changes this after initialisation; only logState reads it.
     */
    private static int sValue = DEFAULT_VALUE;

    
    public void logState() {
    	sLog.d("TestClassB [value = " + value + ", sValue= " + sValue + "]");
    }
    
	public TestClassB() {
		sLog.d("TestClassB()");
    	value = DEFAULT_VALUE;
    	count++;
    }
    
    public TestClassB(int value) {
    	sLog.d("TestClassB(int value = " + value + ")");
    	this.value = value;
    	count++;
    }
    
    public static TestClassB createObject() {
    	sLog.d("createObject()");
    	return new TestClassB();
    }
    
    public int add(int value) {
    	int oldValue = this.value;
    	// Changes this object and returns the new total, e.g. a default object (10) after add(5)
    	// returns 15.
    	this.value += value;
    	
    	sLog.d("add(int) " + oldValue + " + " + value + " = " + this.value);
    	return this.value;
    }
    
    public int add(TestClassB value) {
    	int oldValue = this.value;
    	int oldValueB = value.value;
    	// Only this object changes; the argument keeps its value.
    	this.value += value.value;

    	sLog.d("add(TestClassB) " + oldValue + " + " + oldValueB + " = " + this.value);
    	return this.value;
    }
    
    public int getValue() {
    	sLog.d("getValue() ");
    	return value;
    }
    
    public TestClassB powerSelf() {
    	sLog.d("powerSelf() ");
    	// Squares in place and returns this, so calls can chain: 3 after powerSelf().powerSelf()
    	// becomes 81. Overflow wraps, e.g. 65536 becomes 0.
    	value *= value;
    	return this;
    }
    
    /**
     * Writes into an existing TestClassC, while toC creates a new one.
     */
    public void setC(TestClassC obj) {
    	obj.setValue(value);
    }
    
    public TestClassC toC() {
    	return new TestClassC(this);
    }
    
    public static int getDefaultValue() {
    	sLog.d("getDefaultValue() ");
    	return DEFAULT_VALUE;
    }
    
    @Override
    protected void finalize() throws Throwable {
    	sLog.d("TestClassB finalized");
    	count--;
    	
    	super.finalize();
    }
}
