// Stand-in for the AdMob SDK, which no registry here serves: an ad service is not rebuilt.
package com.google.ads;

public class AdRequest {
	public enum ErrorCode {
		/**
		 * Fewer codes than the AdMob enum, which also has INVALID_REQUEST and INTERNAL_ERROR.
		 */
		NO_FILL, NETWORK_ERROR
	}
}
