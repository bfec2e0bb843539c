// Stand-in for the script platform's callback type, which the platform hands in on a device.
package com.konylabs.vm;

public interface Function {
	void execute(Object[] args) throws Exception;
}
