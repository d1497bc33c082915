// Stand-in for the AdMob SDK, which no registry here serves: an ad service is not rebuilt.
package com.google.ads;

public interface Ad {
}
