// Stand-in for the AdMob SDK, which no registry here serves: an ad service is not rebuilt.
package com.google.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize();
}
