/*
 * Stand-in for Google Mobile Ads' AdRequest (an ad service that no reachable registry serves).
 * It carries nothing: no ad is ever requested.
 */
package com.google.android.gms.ads;

public final class AdRequest {

	private AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			// An empty request here; the real builder can carry targeting and extras.
			return new AdRequest();
		}
	}
}
