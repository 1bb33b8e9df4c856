/*
 * Growable array of ShaderProgram objects looked up by insertion order. add appends at count, and
 * capacity grows from 20 to 25, 30 and so on; getProgram reads a slot directly.
 */
package com.jalnotra.ninja_duty_ep1;

public final class ProgramList {
	private int growStep = 10;

    ShaderProgram[] programs = null;
    int count = 0;
    
    public ProgramList() {
		programs = new ShaderProgram[20];
		growStep = 5;
		count = 0;
	}
     
    public final ShaderProgram getProgram(final int index) {
    	// There is no check against count: slots past count return null, and an index past the
    	// array length throws.
    	return programs[index];
    }
    
    public final void add(ShaderProgram program) {
        
    	if (programs.length > count) {
			programs[count] = program;
    		count += 1;
        }
        else {
	    	ShaderProgram[] temp = new ShaderProgram[programs.length + growStep];
	        System.arraycopy(programs, 0, temp, 0, programs.length);
	        programs = temp;
	    	programs[count] = program;
	        count += 1;
        }
	}
}
