// Stand-in for the AATKit ad SDK's automatic consent setting (not available here).
package com.intentsoftware.addapptr;

public class ConsentAutomatic {
    public ConsentAutomatic() {
    }
}
