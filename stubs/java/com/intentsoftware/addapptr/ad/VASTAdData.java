// Stand-in for the AATKit ad SDK's VAST ad data (not available here): empty.
package com.intentsoftware.addapptr.ad;

public class VASTAdData {
}
