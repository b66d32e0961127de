// Stand-in for the ad SDK's request: the ad service is not rebuilt, so the request holds nothing.
package com.google.ads;

public class AdRequest
{
}
