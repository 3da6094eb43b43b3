// Stand-in for the Google AdMob SDK's ad request: no ad is ever fetched.
package com.google.ads;

public class AdRequest {
}
